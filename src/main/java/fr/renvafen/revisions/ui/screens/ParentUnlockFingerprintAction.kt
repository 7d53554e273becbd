/*
 * Turns a no-argument click callback into a call to unlockWithFingerprint. Busy and error are
 * passed as setter lambdas, not as state holders, so that call can set them but cannot read them.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.ParentBiometrics
import kotlinx.coroutines.CoroutineScope

private class ParentUnlockFingerprintAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val biometrics: ParentBiometrics,
    private val sync: SyncRepository,
    private val onSuccess: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        unlockWithFingerprint(scope, { busy.value = it }, { error.value = it }, biometrics, sync, onSuccess)
    }
}
