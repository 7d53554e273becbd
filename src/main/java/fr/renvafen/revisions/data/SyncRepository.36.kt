package fr.renvafen.revisions.data

object SyncRepository {

    /** Place l'enfant dans l'année `yearId` et le retire des autres années non archivées. */
    suspend fun setChildYear(childId: String, yearId: String) {
        for (year in Catalog.years) {
            val next = when {
                // distinct() keeps a repeat call from adding the child twice.
                year.id == yearId -> (year.childIds + childId).distinct()
                year.archived -> year.childIds
                else -> year.childIds - childId
            }
            // A year is saved only when its child list actually changes.
            if (next != year.childIds) saveYear(year.copy(childIds = next))
        }
    }

    suspend fun assignClass(
        childId: String, yearName: String, grade: String, keepCourses: Boolean, shareWith: String? = null,
    ) {
        // Classe de cette année qui contient déjà l'enfant donné
        fun classOf(name: String, child: String): SchoolYear? =
            Catalog.years.firstOrNull { it.name == name && child in it.childIds }

        val full = classOf(yearName, childId)
        // With no class of this name yet, the new class goes one past the highest position
        // overall: positions 0..3 give 4, and an empty catalog gives 0. Otherwise it reuses the
        // highest position among same-name classes.
        val maxPos = Catalog.years.filter { it.name == yearName }.maxOfOrNull { it.position }
            ?: ((Catalog.years.maxOfOrNull { it.position } ?: -1) + 1)
        val shared = shareWith?.let { classOf(yearName, it) }
        when {
            // Aligner avec la fratrie : rejoindre sa classe
            shared != null -> {
                if (shared.id != full?.id) {
                    saveYear(shared.copy(grade = grade, childIds = (shared.childIds + childId).distinct()))
                    full?.let { saveYear(it.copy(childIds = it.childIds - childId)) }
                } else if (shared.grade != grade) {
                    saveYear(shared.copy(grade = grade))
                }
            }
            // première affectation : créer une nouvelle classe
            full == null ->
                saveYear(SchoolYear(Catalog.newYearId(), yearName, grade, listOf(childId), position = maxPos))
            // classe occupée par l'enfant seul : mettre à jour le niveau
            full.childIds.size == 1 -> {
                if (full.grade != grade) {
                    saveYear(full.copy(grade = grade))
                }
            }
            // cours à ne pas conserver : nouvelle classe pour l'enfant
            !keepCourses && Catalog.allSubjects.any { it.yearId == full.id } -> {
                saveYear(SchoolYear(Catalog.newYearId(), yearName, grade, listOf(childId), position = maxPos))
                saveYear(full.copy(childIds = full.childIds - childId))
            }
            // Classe partagée : l'enfant garde la classe, les autres passent dans une nouvelle
            else -> {
                // The child keeps the existing class id. The other children move to a new class
                // that keeps the old grade and position.
                saveYear(full.copy(grade = grade, childIds = listOf(childId)))
                saveYear(
                    SchoolYear(Catalog.newYearId(), yearName, full.grade, full.childIds - childId, position = full.position),
                )
            }
        }
        // The removals above can leave a class with no children.
        pruneEmptyClasses()
    }

}
