package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository

/**
 * Enregistre un plan : création des classes (avec copie éventuelle depuis une classe
 * existante) puis archivage des classes listées dans [NewYearPlan.archive].
 */
internal suspend fun saveNewYearPlan(
    plan: NewYearPlan,
    sync: SyncRepository,
) {
    plan.classes.forEach { pc ->
        sync.saveYear(pc.year)
        // This runs after saveYear, so the copy targets a year already saved under pc.year.id.
        pc.copyFrom?.let { sync.copyYear(it, pc.year.id) }
    }
    // Archiving runs only after every new class is created.
    plan.archive.forEach { sync.saveYear(it.copy(archived = true)) }
}
