package fr.renvafen.revisions.data

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** % (0..100) d'une note, ou null si non notée. */
val Exam.percent: Double? get() {
    // A missing or zero maximum leaves the exam ungraded, which also avoids dividing by zero.
    val s = score
    val m = maxScore
    return if (s != null && m != null && m > 0) s / m * 100 else null
}

object Grades {

    /** Notes effectivement saisies, de la plus récente à la plus ancienne. */
    fun graded(exams: List<Exam>): List<Exam> =
        exams.filter { it.percent != null }.sortedByDescending { it.day }

    /** Contrôles déjà passés dont la note reste à saisir. */
    fun toGrade(exams: List<Exam>, today: Long): List<Exam> =
        exams.filter { it.day <= today && it.percent == null }.sortedByDescending { it.day }

    /** Moyenne pondérée par le barème (devoir sur 40 compte double) de chaque matière. */
    fun subjectAverage(subjectId: String, exams: List<Exam>): SubjectAverage? {
        val graded = graded(exams).filter { it.subjectId == subjectId }
        val totalMax = graded.sumOf { it.maxScore ?: 0.0 }
        if (graded.isEmpty() || totalMax <= 0) return null
        // Points are summed before dividing, so 15/20 and 30/40 give 45/60 = 75 %, and the
        // 40-point test weighs twice.
        val earned = graded.sumOf { it.score ?: 0.0 }
        return SubjectAverage(subjectId, earned / totalMax * 100, graded.size)
    }

    /** Moyenne des moyennes de matières (chaque matière comptant pour 1). */
    fun overall(averages: List<SubjectAverage>): Double? =
        if (averages.isEmpty()) null else averages.sumOf { it.percent } / averages.size

    /** Barème le plus récent, 20 par défaut. */
    fun lastMax(exams: List<Exam>): Double =
        graded(exams).firstOrNull()?.maxScore ?: 20.0
}

/** 13.25 → "13,25" ; 14.0 → "14". */
fun formatNumber(value: Double): String {
    // Rounds to two decimals, so 13.254 becomes 13.25; whole results print without a decimal part.
    val rounded = (value * 100).roundToLong() / 100.0
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString()
    else rounded.toString().replace('.', ',')
}

/** Virgule acceptée à la saisie. */
fun parseNumber(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

fun formatPercent(percent: Double): String = "${percent.roundToInt()} %"

/**
 * Dividing by 5 maps percent to a mark out of 20, kept to one decimal: 68.5 gives "13,7/20".
 */
fun formatOn20(percent: Double): String = "${formatNumber((percent / 5 * 10).roundToInt() / 10.0)}/20"
