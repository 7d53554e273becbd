/*
 * Renders the parent security settings as one scrolling Compose screen plus a confirmation dialog,
 * with all server work going through the repository taken from LocalSync. That work runs in
 * coroutines launched from a composition-bound scope. Each action follows the same pattern: a busy
 * flag set on click disables its button, then the coroutine calls the repository inside
 * runCatching, writes a result message and clears the busy flag. The family-code change takes two
 * steps: the button only raises confirmFamily, and the dialog's confirm button does the change and
 * stores the new code in settings. FingerprintSection appears only when the platform reports
 * biometrics available, and keeps its own local state for enabling or revoking this phone.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import kotlinx.coroutines.launch

/** Sécurité parent : mot de passe, empreinte, code famille et clé de secours. */
@Composable
fun SecurityScreen(onBack: () -> Unit) {
    // Repository, settings and platform come from composition locals, so the screen must be hosted
    // inside providers for LocalSync, LocalSettings and LocalPlatform.
    val repo = LocalSync.current
    val settings = LocalSettings.current
    val platform = LocalPlatform.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // result arriving after that never updates the state below.
    val scope = rememberCoroutineScope()
    // The three password inputs are plain remembered strings: they survive recomposition but not a
    // configuration change, since remember is not rememberSaveable.
    var current by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Null hides the status line; otherwise the Boolean picks the tick or warning prefix and the
    // green or red colour, and the String is the text shown.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Changement du code famille (avec confirmation).
    var confirmFamily by remember { mutableStateOf(false) }
    // True while changeFamilyCode runs; it disables the family button and swaps its label.
    var familyBusy by remember { mutableStateOf(false) }
    // Error text for a failed family-code change; cleared when a new attempt starts.
    var familyMessage by remember { mutableStateOf<String?>(null) }
    // Holds the last code returned by changeFamilyCode; once set, it stays on screen for the life
    // of this composition, even if a later attempt fails.
    var newFamilyCode by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        BackHeader("🔐  Sécurité", onBack)
        // weight(1f) lets the scrolling content take all the height left under the header.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 16.dp)) {
            SectionTitle("🔒 Mot de passe parent")
            Text("Il ouvre l'espace parents sur tous les appareils. Le serveur le vérifie : après 5 erreurs, l'accès est bloqué 15 minutes.", color = Duo.textLight, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            PasswordField(current, { current = it }, "Mot de passe actuel")
            Spacer(Modifier.height(8.dp))
            PasswordField(newPwd, { newPwd = it }, "Nouveau mot de passe (6 caractères minimum)")
            Spacer(Modifier.height(8.dp))
            PasswordField(confirm, { confirm = it }, "Confirmer le nouveau mot de passe")
            // The mismatch hint appears only once something is typed in the confirmation field, so
            // an empty field shows no error.
            if (confirm.isNotEmpty() && confirm != newPwd) {
                Text("Les deux mots de passe sont différents.", color = Duo.redDark, fontSize = 13.sp)
            }
            message?.let { (ok, text) ->
                Spacer(Modifier.height(8.dp))
                Text(if (ok) "✅ $text" else "⚠️ $text", color = if (ok) Duo.greenDark else Duo.redDark, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // Enabled only when not saving, the current password is non-empty, the new one has at
            // least 6 characters and both new entries match; for example "abcde" (5 characters)
            // keeps it disabled even when confirmed.
            DuoButton(
                text = if (saving) "Enregistrement…" else "Changer le mot de passe",
                onClick = {
                    saving = true
                    message = null
                    scope.launch {
                        // On (ré)envoie le mot de passe actuel si le mot de passe
                        // parent n'est pas encore actif côté serveur.
                        val ok = runCatching {
                            // If the active check or the setup throws, runCatching stops the block
                            // here, changeParentPassword is not called and the result falls back
                            // to false.
                            if (!repo.isParentPasswordActive()) repo.setupParentPassword(current)
                            // The block's value is this Boolean result, which picks the message
                            // below.
                            repo.changeParentPassword(current, newPwd)
                        }.getOrDefault(false)
                        // Any exception, a network failure included, lands in the false branch, so
                        // the text shown blames the password whatever the cause.
                        message = if (ok) true to "Mot de passe changé — il est actif tout de suite, sur tous les appareils."
                        else false to "Le mot de passe actuel est incorrect (ou trop d'erreurs : 15 min d'attente)."
                        // Fields are cleared only on success, so after a failure the user can
                        // correct one entry without retyping all three.
                        if (ok) { current = ""; newPwd = ""; confirm = "" }
                        // Reset in both outcomes so the button becomes usable again.
                        saving = false
                    }
                },
                enabled = !saving && current.isNotEmpty() && newPwd.length >= 6 && newPwd == confirm,
            )

            // Empreinte : seulement quand le téléphone en sait capturer une.
            if (platform.biometrics.isAvailable) {
                Spacer(Modifier.height(24.dp))
                FingerprintSection()
            }

            Spacer(Modifier.height(24.dp))
            SectionTitle("🔑 Code famille")
            Text(
                "Le code famille donne accès aux cours et aux révisions. Si vous pensez qu'il a circulé, " +
                    "changez-le : l'ancien code ne fonctionnera plus. Cet appareil est mis à jour " +
                    "automatiquement ; sur les autres, l'app demandera le nouveau code.",
                color = Duo.textLight, fontSize = 14.sp,
            )
            newFamilyCode?.let { code ->
                Spacer(Modifier.height(12.dp))
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Duo.greenLight).padding(16.dp),
                ) {
                    Text("Nouveau code famille", color = Duo.greenDark, fontWeight = FontWeight.ExtraBold)
                    SelectionContainer {
                        Text(code, color = Duo.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
                    }
                    Text("Notez-le : il faudra le saisir sur les autres téléphones et ordinateurs.", color = Duo.textLight, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    DuoButton(
                        text = "📤  Envoyer l'invitation",
                        onClick = { platform.shareText(AppSettings.invitation(settings.config)) },
                        color = Color.White,
                        shadowColor = Duo.gray,
                        textColor = Duo.blue,
                        borderColor = Duo.gray,
                    )
                }
            }
            familyMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // This button only opens the confirmation dialog; nothing changes until the dialog's
            // confirm button is pressed.
            DuoButton(
                text = if (familyBusy) "Changement…" else "🔑  Changer le code famille",
                onClick = { confirmFamily = true },
                color = Color.White,
                shadowColor = Duo.gray,
                textColor = Duo.redDark,
                borderColor = Duo.gray,
                enabled = !familyBusy,
            )

            Spacer(Modifier.height(24.dp))
            // Starts false, so the "forgotten password" text shows until isAdmin answers. The
            // check runs once, when this part enters composition.
            var backupKeyOk by remember { mutableStateOf(false) }
            // Any exception from isAdmin counts as false, so the forgotten-password text stays
            // shown.
            LaunchedEffect(Unit) { backupKeyOk = runCatching { repo.isAdmin() }.getOrDefault(false) }
            // True shows the backup-key explanation; false, including while the check is pending,
            // shows the contact-the-administrator text.
            if (backupKeyOk) {
                SectionTitle("🛟 Clé de secours")
                Text(
                    "Si un inconnu change le mot de passe ou le code famille, la clé de secours " +
                    "(le secret APP_SECRET, visible seulement dans Supabase) permet de tout reprendre. " +
                    "Elle n'est jamais saisie dans l'app.",
                    color = Duo.textLight, fontSize = 14.sp,
                )
            } else {
                SectionTitle("🛟 Mot de passe oublié ?")
                Text(
                    "Si plus personne ne connaît le mot de passe parent, contactez l'administrateur " +
                    "de l'app : il peut le réinitialiser, et vous en choisirez un nouveau à la " +
                    "prochaine ouverture de l'espace parents.",
                    color = Duo.textLight, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is drawn outside the Column but within the same composable, so it shares the
    // screen's state; tapping outside or pressing Annuler only lowers confirmFamily.
    if (confirmFamily) {
        AlertDialog(
            onDismissRequest = { confirmFamily = false },
            title = { Text("Changer le code famille ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    "Un nouveau code famille sera créé et affiché ici. L'ANCIEN code ne " +
                    "fonctionnera plus, sur aucun appareil — jusqu'à ce que chaque appareil " +
                    "entre le nouveau code.\n\nVotre propre compte parent continue à lancer " +
                    "les révisions sans rien taper : cet appareil sera mis à jour tout seul.\n\n" +
                    "Sur le téléphone de l'enfant (et sur l'ordinateur), l'app affichera l'écran " +
                    "de saisie du code famille au prochain lancement.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmFamily = false
                    familyBusy = true
                    familyMessage = null
                    scope.launch {
                        // The new code is written to settings before it is shown; if
                        // changeFamilyCode or updateFamilyCode throws, newFamilyCode keeps its
                        // previous value and only the connection error appears.
                        runCatching { repo.changeFamilyCode().also { settings.updateFamilyCode(it) } }
                            .onSuccess { newFamilyCode = it }
                            .onFailure {
                                familyMessage = "Le changement a échoué — vérifiez votre connexion."
                            }
                        // Cleared whether the change succeeded or failed, re-enabling the family
                        // button.
                        familyBusy = false
                    }
                }) { Text("Changer", color = Duo.redDark, fontWeight = FontWeight.ExtraBold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmFamily = false }) { Text("Annuler") }
            },
            containerColor = Color.White,
        )
    }
}

/** Mise en place de l'accès par empreinte (parent uniquement). */
@Composable
private fun FingerprintSection() {
    val repo = LocalSync.current
    val biometrics = LocalPlatform.current.biometrics
    val scope = rememberCoroutineScope()
    // The initial value is read from biometrics.isEnabled() only on first composition; afterwards
    // only this section's own actions change it.
    var enabled by remember { mutableStateOf(biometrics.isEnabled()) }
    var pwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Same convention as the screen's message: the Boolean picks the prefix and colour, the String
    // is the text.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    SectionTitle("👆 Empreinte")
    Text(
        "Ouvrir l'espace parents avec l'empreinte sur ce téléphone, sans taper le mot de passe. " +
            "⚠️ Uniquement sur le téléphone d'un parent : Android accepte toutes les empreintes " +
            "enregistrées sur le téléphone, celle d'un enfant aussi.",
        color = Duo.textLight, fontSize = 14.sp,
    )
    Spacer(Modifier.height(10.dp))
    // When enabled, only the switch-off button is shown; otherwise the password field and
    // activation button.
    if (enabled) {
        Text("✅ Activée sur ce téléphone", color = Duo.greenDark, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        DuoButton(
            text = if (busy) "Désactivation…" else "Désactiver sur ce téléphone",
            onClick = {
                busy = true
                scope.launch {
                    // The stored token is read to revoke this device before it is cleared. A failed
                    // server call is ignored, so the switch-off on this phone always happens.
                    runCatching { biometrics.read()?.let { repo.revokeDevice(it) } }
                    biometrics.clear()
                    enabled = false
                    busy = false
                    // The success message is shown even when revocation failed, since the local
                    // state is cleared either way.
                    message = true to "Empreinte désactivée sur ce téléphone."
                }
            },
            color = Color.White,
            shadowColor = Duo.gray,
            textColor = Duo.redDark,
            borderColor = Duo.gray,
            enabled = !busy,
        )
    } else {
        // The typed password is sent both to setupParentPassword, when needed, and to
        // registerDevice.
        PasswordField(pwd, { pwd = it }, "Mot de passe parent")
        Spacer(Modifier.height(8.dp))
        // Activation needs a non-empty password and no pending action.
        DuoButton(
            text = if (busy) "Activation…" else "👆  Activer l'empreinte",
            onClick = {
                busy = true
                message = null
                scope.launch {
                    // A failure here is swallowed; the registerDevice call below still runs and
                    // alone decides the outcome.
                    runCatching { if (!repo.isParentPasswordActive()) repo.setupParentPassword(pwd) }
                    // Nothing is enabled unless this returns true: the server checks the password
                    // and registers this device, whose token is kept under the fingerprint.
                    val ok = runCatching { biometrics.save(repo.registerDevice(pwd, "Téléphone Android")) }.getOrDefault(false)
                    // ok is false when registerDevice or save throws, or when save returns false.
                    if (ok) {
                        enabled = true
                        // The password is wiped only on success; after a failure it stays for
                        // another try.
                        pwd = ""
                        message = true to "Empreinte activée. La preuve (une chaîne quelconque) est chiffrée avec la clé serveur."
                    } else message = false to "Mot de passe erroné ou empreinte refusée — rien n'a été activé."
                    busy = false
                }
            },
            enabled = !busy && pwd.isNotEmpty(),
        )
    }
    // Drawn below both branches, so a message from disabling stays visible after the section
    // switches to the activation form.
    message?.let { (ok, text) ->
        Spacer(Modifier.height(8.dp))
        Text(if (ok) "✅ $text" else "⚠️ $text", color = if (ok) Duo.greenDark else Duo.redDark, fontWeight = FontWeight.Bold)
    }
}
