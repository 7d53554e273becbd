/*
 * Deletes a class year by id through SyncRepository with force = true, whereas deleteClassYear
 * leaves force at its default.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository

/** Suppression forcée d'une classe. */
internal suspend fun forceDeleteClassYear(
    sync: SyncRepository,
    cls: SchoolYear,
): Unit {
    sync.deleteYear(cls.id, force = true)
}
