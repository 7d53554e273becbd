package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository

/**
 * Inscrit un enfant à la classe décrite par [edit], en conservant ou non ses cours
 * selon [keepCourses].
 */
internal suspend fun assignChildClass(
    sync: SyncRepository,
    childId: String,
    edit: ClassEdit,
    grade: String,
    keepCourses: Boolean,
    shareWith: String,
): Unit {
    // Only edit.yearName is passed, so the class is identified by its name rather than by an id.
    sync.assignClass(childId, edit.yearName, grade, keepCourses, shareWith)
}
