package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminSettings
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetSettings

/**
 * The first two arguments are positional, so they bind to the first two AdminSettings constructor
 * parameters in declaration order.
 */
suspend fun saveSettings(repository: SyncRepository, platformSettings: AdminSettings, percentValue: Int?, welcomeCents: Int?, alertCents: Int?): AdminFamiliesResponse = repository.adminSetSettings(
    platformSettings.copy(percentValue, welcomeCents, alertCents = alertCents)
)
