/*
 * Registers this device using the typed parent password, then tries to store the returned value
 * with the biometrics helper. onSuccess runs only when that save succeeds. A failed save calls
 * neither onSuccess nor sets an error.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.ParentBiometrics
import kotlinx.coroutines.CoroutineScope

private class ParentUnlockCoroutine(
    private val sync: SyncRepository,
    private val biometrics: ParentBiometrics,
    private val onSuccess: () -> Unit,
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val s = sync.registerDevice(password.value, "Téléphone Android")
            val saved = biometrics.save(s)
            if (saved) {
                onSuccess()
            } else {
                // Undo the registration; a failed revoke is ignored.
                runCatching { sync.revokeDevice(s) }
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Activation impossible."
        } finally {
            // Runs in finally, so busy is cleared on success, on a failed save and on any
            // exception.
            busy.value = false
        }
    }
}
