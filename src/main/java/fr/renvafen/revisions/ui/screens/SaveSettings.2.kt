package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.FamilySettings
import fr.renvafen.revisions.data.SyncRepository

/**
 * Any failure stores its message in errorState; a Throwable without a message leaves null there.
 */
internal suspend fun saveSettings(
    sync: SyncRepository,
    change: (Boolean) -> FamilySettings,
    v: Boolean,
    errorState: MutableState<String?>
) {
    try {
        sync.saveFamilySettings(change(v))
    } catch (e: Throwable) {
        errorState.value = e.message
    }
}
