/*
 * Registers this phone as a device using the parent password, then saves the returned fingerprint
 * through the biometric store. A successful save enables fingerprint login and clears the
 * password. A refused save revokes the newly created device and reports a cancellation.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.ParentBiometrics

private suspend fun registerFingerprint(
    repository: SyncRepository,
    biometrics: ParentBiometrics,
    password: MutableState<String>,
    enabled: MutableState<Boolean>,
    message: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    try {
        val fingerprint = repository.registerDevice(
            password.value,
            "Téléphone Android",
        )
        val ok = biometrics.save(fingerprint)
        if (ok) {
            enabled.value = true
            password.value = ""
            message.value = true to "Empreinte activée sur ce téléphone."
        } else {
            // Annulation par l'utilisateur : on révoque l'appareil créé pour
            // ne pas laisser de fingerprint orpheline côté serveur.
            runCatching { repository.revokeDevice(fingerprint) }
            message.value = false to "Empreinte non enregistrée (annulée)."
        }
    } catch (exc: Exception) {
        // Registration errors leave the typed password in place so the user can try again.
        message.value = false to (exc.message ?: "Connexion impossible.")
    }
    // Releases the busy flag after success, after a cancellation or after a caught Exception.
    busy.value = false
}
