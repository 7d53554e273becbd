package fr.renvafen.revisions.data

class SyncRepository {
    // Moves the subject to the given year, or merges it into a same-named subject already there.
    suspend fun moveOrMergeSubject(subjectId: String, yearId: String) {
        // An unknown subject id does nothing.
        val s = Catalog.allSubjects.firstOrNull { it.id == subjectId } ?: return
        val existing = Catalog.allSubjects.firstOrNull {
            // Skips the subject itself, so it never merges into itself; name match ignores case.
            it.id != subjectId && it.yearId == yearId && it.name.equals(s.name, ignoreCase = true)
        }
        if (existing != null) mergeSubject(subjectId, existing.id)
        else setSubjectYear(subjectId, yearId)
    }
}
