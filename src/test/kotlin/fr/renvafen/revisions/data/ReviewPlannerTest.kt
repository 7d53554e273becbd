/*
 * Pins ReviewPlanner's rules on small hand-built inputs: box intervals and due days for single
 * cards, which card keys go into the daily review, the level filter's fallback, an exam's revision
 * plan and whether a session is owed, reminder slots across two exams, and the order of reminder
 * messages. Card keys are the lesson id, '#' and the exercise index. Days are plain day numbers,
 * so each case can be traced by simple arithmetic.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TrueFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Builds a lesson with [count] true/false exercises, statement i being true when i is even;
 * [flagged] and [removed] hold exercise indices, matching the '#i' suffix of card keys.
 */
fun testLesson(id: String, count: Int, flagged: List<Int> = emptyList(), removed: List<Int> = emptyList()) =
    Lesson(id, "Leçon $id", Skill.GRAMMAR, emptyList(),
        List(count) { TrueFalse("Affirmation $it", it % 2 == 0) }, flagged = flagged, removed = removed)

/**
 * Wraps the lessons in one subject s1, one unit u1 and one theme t1, so planner and merge tests
 * get a full subject, unit and theme path to walk.
 */
fun testTree(vararg lessons: Lesson) = listOf(
    Subject("s1", "Anglais", "🇬🇧", 0, 0, "en-GB", listOf(
        CourseUnit("u1", 1, "Unité", listOf(CourseTheme("t1", "Thème", "📚", 0, 0, lessons.toList())))
    ))
)

class ReviewPlannerTest {

    @Test fun boxesSetTheIntervalAndCardsFallDueAfterIt() {
        // Boxes 0 and 1 give one day and each further box doubles it; from box 5 it stays at 16,
        // so box 9 still gives 16.
        assertEquals(listOf(1, 1, 2, 4, 8, 16, 16), listOf(0, 1, 2, 3, 4, 5, 9).map(ReviewPlanner::intervalFor))
        assertFalse(ReviewPlanner.isDue(CardState(box = 3, lastDay = 100), 103))
        // Box 3 means 4 days: last reviewed on 100, the card is due from 104 and not on 103.
        assertTrue(ReviewPlanner.isDue(CardState(box = 3, lastDay = 100), 104))
        // Box 1 after day 100 fell due on 101; asked on 110, the due day comes back as 110, today,
        // not the past day.
        assertEquals(110L, ReviewPlanner.dueDay(CardState(box = 1, lastDay = 100), 110))
    }

    @Test fun dailyReviewTakesDueCardsOnlyAndSkipsFlaggedOrRemovedExercises() {
        val tree = testTree(testLesson("l1", 6, flagged = listOf(4), removed = listOf(5)))
        // The added pair replaces the l1#3 entry with box 5, which moves its due day to 99 + 16 =
        // 115, well past 100.
        val cards = (0..5).associate { "l1#$it" to CardState(box = 1, lastDay = 99) } +
            ("l1#3" to CardState(box = 5, lastDay = 99))
        val review = ReviewPlanner.dailyReview(tree, ChildProgress(cards = cards), today = 100)
        // All six cards are due on 100 except l1#3; #4 is flagged and #5 removed, so only 0, 1 and
        // 2 remain.
        assertEquals(setOf("l1#0", "l1#1", "l1#2"), review.map { it.key }.toSet())
    }

    @Test fun forLevelFallsBackToAllItemsWhenFewerThanFourMatch() {
        val items = listOf(1, 1, 3, 3, 3)
        // Level 1 matches only two items, fewer than four, so the whole list comes back unchanged.
        assertEquals(items, ReviewPlanner.forLevel(items, 1) { it })
        // With a fourth 3 added, four items match level 3, which is enough to return just those.
        assertEquals(listOf(3, 3, 3, 3), ReviewPlanner.forLevel(items + 3, 3) { it })
    }

    @Test fun examPlanIsDueUntilASessionCatchesItUp() {
        val exam = Exam(id = "e1", subjectId = "s1", title = "Contrôle", day = 120, lessonIds = listOf("l1"),
            createdDay = 100, skippedDays = listOf(113L))
        // Created on 100 for an exam on 120: the plan starts on the creation day, ends with daily
        // sessions on 117 to 119, and has no day on the skipped 113 or on the exam day.
        assertEquals(listOf(100L, 106L, 110L, 115L, 117L, 118L, 119L), ReviewPlanner.planDays(exam))
        // On 111 the latest plan day is 110 and no session has been recorded since, so one is
        // owed.
        assertTrue(ReviewPlanner.isExamSessionDue(exam, ChildProgress(), 111))
        val done = ChildProgress(sessions = listOf(
            SessionRecord(atMillis = 1, day = 111, title = "x", lessonId = "l1", correct = 1, total = 1, durationSec = 1, xp = 1)))
        // A session on 111 for one of the exam's lessons catches up the 110 plan day.
        assertFalse(ReviewPlanner.isExamSessionDue(exam, done, 111))
        assertEquals(115L, ReviewPlanner.nextPlannedDay(exam, 111))
        // On the exam day itself no revision session is owed, even with no progress at all.
        assertFalse(ReviewPlanner.isExamSessionDue(exam, ChildProgress(), 120))
    }

    @Test fun reminderSlotsPreferTheEarliestExamSessionElseWeeklyTimes() {
        // Seven weekday times, 17:00 plus i minutes, so each weekday's slot can be told apart.
        val times = List(7) { 17 * 60 + it }
        val a = Exam(id = "a", subjectId = "s1", title = "A", day = 110, lessonIds = emptyList(), createdDay = 100,
            reminderTimes = times)
        // b's exam is a day later, it was created a day earlier, and it reminds at 8:00 every day.
        val b = a.copy(id = "b", day = 111, createdDay = 99, reminderTimes = List(7) { 8 * 60 })
        // Ten days from 105 give one slot per day, 105 to 114.
        val slots = ReviewPlanner.reminderSlots(listOf(a, b), today = 105, horizonDays = 10)
        assertEquals(10, slots.size)
        val day109 = slots.first { it.day == 109L }
        // On 109 both exams still lie ahead, and the slot takes the earlier of their two times.
        assertEquals(minOf(a.reminderMinutesOn(109), b.reminderMinutesOn(109)), day109.minutes)
        val free = slots.first { it.day == 111L }
        assertNull(free.examId)
        // On 111 a's exam is past and b's is that very day, so the slot has no exam and uses a's
        // weekly time for that weekday.
        assertEquals(times[weekDayIndex(111)], free.minutes)
    }

    @Test fun reminderMessagePutsExamBeforeLessonBeforeReviews() {
        val tree = testTree(testLesson("l1", 2))
        // Card l1#0 (box 1, last day 0) is long due and lesson l1 is due on 100, so every kind of
        // reminder has something to say.
        val due = ChildProgress(cards = mapOf("l1#0" to CardState(1, 0)), nextLessonId = "l1", nextLessonDueDay = 100)
        val exam = Exam(id = "e1", subjectId = "s1", title = "Contrôle", day = 101, lessonIds = listOf("l1"), createdDay = 90)
        // An exam the next day outranks both the lesson and the review.
        assertTrue(ReviewPlanner.reminderMessage(exam, tree, due, 100)!!.startsWith("📅 Contrôle demain"))
        assertEquals("📚 Leçon à faire aujourd'hui : Leçon l1", ReviewPlanner.reminderMessage(null, tree, due, 100))
        // Without a next lesson, the count of due cards, here one, is what is left.
        assertEquals("🔁 1 exercices à revoir aujourd'hui. 5 minutes suffisent !",
            ReviewPlanner.reminderMessage(null, tree, due.copy(nextLessonId = null), 100))
        // Nothing due and no exam gives no message.
        assertNull(ReviewPlanner.reminderMessage(null, tree, ChildProgress(), 100))
    }
}
