package fr.renvafen.revisions.data

object SyncRepository {

    // --- CRUD Classes ---

    private suspend fun pruneEmptyClasses() {
        // S'assure qu'aucune classe reste sans enfant ni matière
        val orphanYears = Catalog.years.filter { year ->
            year.childIds.isEmpty() && Catalog.allSubjects.none { it.yearId == year.id }
        }
        // Each delete failure is swallowed, so remaining orphan years still get removed.
        orphanYears.forEach { runCatching { deleteYear(it.id) } }
    }
}
