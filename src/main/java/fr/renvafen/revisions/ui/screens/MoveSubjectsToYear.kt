package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Subject

/**
 * Déplace ou fusionne chaque matière de [subjects] dans la classe [to].
 */
internal suspend fun moveSubjectsToYear(
    subjects: List<Subject>,
    sync: SyncRepository,
    to: SchoolYear,
): Unit = subjects.forEach { sync.moveOrMergeSubject(it.id, to.id) }
