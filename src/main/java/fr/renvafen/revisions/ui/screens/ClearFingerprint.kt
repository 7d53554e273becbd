/*
 * Turns off fingerprint login by revoking any stored device fingerprint on the server, then wiping
 * it locally. Success is reported whatever the server outcome.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.ParentBiometrics

private suspend fun clearFingerprint(
    biometrics: ParentBiometrics,
    repository: SyncRepository,
    enabled: MutableState<Boolean>,
    message: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    // Best effort : révocation de l'appareil côté serveur, les erreurs sont ignorées.
    runCatching {
        biometrics.read()?.let { repository.revokeDevice(it) }
    }
    // The local clear runs even when revocation failed or nothing was stored.
    biometrics.clear()
    enabled.value = false
    message.value = true to "Empreinte désactivée."
    busy.value = false
}
