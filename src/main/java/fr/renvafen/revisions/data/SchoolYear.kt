package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Une période scolaire que la famille nomme elle-même (« 2026-2027 », « année dans le Jura »…). L'appartenance
 *  des enfants s'y rattache tout au long de l'année. */
@Serializable
data class SchoolYear(
    val id: String,
    val name: String,
    val grade: String = "", // classe suivie (ex. « 3e primaire »)
    val childIds: List<String> = emptyList(), // Child.id des élèves inscrits cette année
    val archived: Boolean = false,
    val position: Int = 0,
) {
    fun includes(childId: String) = childId in childIds

    /** Libellé d'affichage : « 2026-2027 · 3e primaire ». */
    val label get() = if (grade.isBlank()) name else "$name · $grade"

    companion object {
        /** La classe suivante : « 3e primaire » → « 4e primaire » ; « 6e primaire » → « 1re secondaire » ;
         *  « 6e secondaire » → « 6e secondaire » ; toute autre saisie est laissée telle quelle
         *  pour être éditée à la main. */
        fun nextGrade(grade: String): String {
            // Only one digit is accepted, so "10e primaire" falls through unchanged. The suffix
            // and case may vary, and the match runs on the trimmed text.
            val m =
                Regex(
                    "^(\\d)\\s*(re|er|e|ème)\\s+(primaire|secondaire)$",
                    RegexOption.IGNORE_CASE,
                ).find(grade.trim())
            if (m != null) {
                val n = m.groupValues[1].toInt()
                val cycle = m.groupValues[3].lowercase()
                return when {
                    // The output is rebuilt in normalised form, so "3ème Primaire" becomes "4e
                    // primaire".
                    n < 6 -> gradeName(n + 1, cycle)
                    // Any grade from 6 up in primaire moves to "1re secondaire". In secondaire it
                    // is returned unchanged.
                    cycle == "primaire" -> gradeName(1, "secondaire")
                    else -> grade
                }
            }
            // Unmatched input comes back as given, untrimmed.
            return grade
        }

        /**
         * Only 1 takes the "re" suffix. Every other number takes "e".
         */
        private fun gradeName(n: Int, cycle: String) = (if (n == 1) "1re" else "${n}e") + " $cycle"

        /** Classes pré-proposées à l'ajout. */
        val gradeSuggestions: List<String> = (1..6).map { if (it == 1) "1re primaire" else "${it}e primaire" } +
            (1..6).map { if (it == 1) "1re secondaire" else "${it}e secondaire" }

        /** Année proposée pour une année de départ : 2026 → « 2026-2027 ». */
        fun nameFor(start: Int) = "$start-${start + 1}"

        /** L'année de départ devinée depuis un nom (« 2026-2027 » → 2026), null si rien. */
        fun startOf(name: String): Int? = Regex("\\d{4}").find(name)?.value?.toIntOrNull()
    }
}
