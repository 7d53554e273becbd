/*
 * Saves settings two ways: platform settings rebuilt with optional overrides, or per-family
 * settings whose failures land in error state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminSettings
import fr.renvafen.revisions.data.FamilySettings
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetSettings

/**
 * Null overrides keep current values; the first two copy arguments are positional, so they follow
 * AdminSettings' parameter order.
 */
suspend fun saveSettings(repository: SyncRepository, platformSettings: AdminSettings, percentValue: Int?, welcomeCents: Int?, alertCents: Int?): AdminFamiliesResponse = repository.adminSetSettings(
    platformSettings.copy(percentValue ?: platformSettings.creditPercent, welcomeCents ?: platformSettings.welcomeCreditCents, claudeAlertCents = alertCents ?: platformSettings.claudeAlertCents)
)

internal suspend fun saveSettings(
    sync: SyncRepository,
    change: (Boolean) -> FamilySettings,
    v: Boolean,
    errorState: MutableState<String?>
) {
    try {
        // change(v) runs inside the try, so errors while building the settings are reported like
        // save errors.
        sync.saveFamilySettings(change(v))
    } catch (e: Throwable) {
        errorState.value = e.message
    }
}
