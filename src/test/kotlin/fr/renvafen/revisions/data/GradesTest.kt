/*
 * Tests the grade math: per-subject averages over graded exams, the overall average, which exams
 * still need a grade, the latest scale, and how numbers are formatted and parsed with a French
 * decimal comma.
 */
package fr.renvafen.revisions.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GradesTest {
    /**
     * Builds an exam with no lessons. Only the subject, day, score and maximum matter here.
     */
    private fun exam(id: String, subject: String, day: Long, score: Double?, max: Double?) =
        Exam(id = id, subjectId = subject, title = id, day = day, lessonIds = emptyList(), createdDay = 0,
            score = score, maxScore = max)

    @Test fun averagesWeighByScaleAndSkipUngradedExams() {
        val exams = listOf(exam("a", "m", 1, 15.0, 20.0), exam("b", "m", 2, 30.0, 40.0),
            exam("c", "m", 3, null, null), exam("d", "f", 4, 5.0, 10.0), exam("e", "m", 5, 3.0, 0.0))
        // Exams a (15/20) and b (30/40) both give 75%. Exam c has no score and e has a maximum of
        // 0, so neither counts, which leaves a graded count of 2.
        val maths = Grades.subjectAverage("m", exams)!!
        assertEquals(75.0, maths.percent, 1e-9)
        assertEquals(2, maths.gradedCount)
        assertNull(Grades.subjectAverage("x", exams))
        // The overall figure is the mean of the subject percentages: maths 75 and f 50 (5/10) give
        // 62.5.
        assertEquals(62.5, Grades.overall(listOf(maths, Grades.subjectAverage("f", exams)!!))!!, 1e-9)
        // By day 5, c (no score) and e (zero maximum) are the ones still waiting for a grade.
        assertEquals(listOf("c", "e"), Grades.toGrade(exams, today = 5).map { it.id }.sorted())
        // The expected value is 10, the scale of d, not the 0 of the later exam e.
        assertEquals(10.0, Grades.lastMax(exams), 0.0)
    }

    @Test fun numbersUseAFrenchCommaBothWays() {
        // Rounded to two decimals with a comma, and a whole number is shown without any decimals.
        assertEquals("13,25", formatNumber(13.254))
        assertEquals("14", formatNumber(14.0))
        assertEquals(12.5, parseNumber(" 12,5 ")!!, 0.0)
        // 68.5% on a scale of 20 is 68.5 × 20 / 100 = 13.7, shown as "13,7/20".
        assertEquals("13,7/20", formatOn20(68.5))
    }
}
