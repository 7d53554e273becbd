package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Heures de rappel par défaut, par jour de la semaine (index [weekDayIndex]) : 16h chaque jour. */
val DEFAULT_REMINDER_TIMES: List<Int> = List(7) { 16 * 60 }

/** Un contrôle, lié à des leçons à réviser. */
@Serializable
data class Exam(
    val id: String,
    val subjectId: String,          // discipline
    val title: String,
    val day: Long,                  // jour de l'examen (epochDay)
    val lessonIds: List<String>,    // leçons à réviser
    val createdDay: Long,
    val createdBy: String = "",
    val reminderTimes: List<Int> = DEFAULT_REMINDER_TIMES, // heure de rappel par jour de la semaine (minutes depuis minuit)
    val score: Double? = null,      // note obtenue (sur maxScore)
    val maxScore: Double? = null,   // barème (ex. 20)
    val childIds: List<String> = emptyList(), // enfants concernés par le contrôle
    val grades: Map<String, ExamGrade> = emptyMap(), // note obtenue par enfant, par childId
    val skippedDays: List<Long> = emptyList(), // jours ignorés (epochDay)
    val parts: Map<String, List<Int>> = emptyMap(), // répartition par leçon
) {
    /** Minutes de rappel pour le jour [epochDay] ; 16h par défaut. */
    fun reminderMinutesOn(epochDay: Long): Int {
        // Entries in reminderTimes are read by this index, so the list order must follow
        // weekDayIndex's numbering.
        val dow = weekDayIndex(epochDay)
        // An index outside the list, as with an empty or short reminderTimes, falls back to 16 *
        // 60 = 960 minutes (16:00) instead of throwing.
        return if (dow in reminderTimes.indices) reminderTimes[dow] else 16 * 60
    }
}
