/*
 * Wraps submit as a second no-argument callback. It has the same fields and the same call as
 * ParentUnlockSubmitFirst, so both forward identical arguments.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.ParentBiometrics
import fr.renvafen.revisions.platform.Platform
import kotlinx.coroutines.CoroutineScope

private class ParentUnlockSubmitSecond(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val sync: SyncRepository,
    private val onSuccess: () -> Unit,
    private val passwordSet: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val biometrics: ParentBiometrics,
    private val platform: Platform,
    private val suggestFingerprint: MutableState<Boolean>,
    private val confirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // submit gets the live MutableState holders, not copies of their values. It therefore
        // works with the password, confirm text and flags as they are when the callback runs.
        submit(scope, busy, error, sync, onSuccess, passwordSet, password, biometrics, platform, suggestFingerprint, confirm)
    }
}
