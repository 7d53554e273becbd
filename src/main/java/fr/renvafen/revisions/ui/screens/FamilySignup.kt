/*
 * Two Compose screens for a family space's lifecycle. The first validates a signup form on the
 * device, sends it to `createFamily` in a coroutine, then swaps to a view showing the returned
 * family code. The second waits while the family is pending or suspended, calling `familyStatus`
 * on a timer or on demand. Each screen keeps its own remembered state, and both write to the
 * device-level `AppSettings` (`save`, `familyInactive`, `reset`). The server and code are saved
 * only when the user confirms with « Continuer ».
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.data.familyStatus
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Création d'un espace famille : on remplit le formulaire, on appelle `createFamily` sur le
 * serveur choisi, puis on affiche le code famille à garder. « Continuer » enregistre le serveur
 * et le code dans les réglages de l'appareil.
 */
@Composable
fun CreateFamilyScreen(settings: AppSettings, onBack: () -> Unit, onCreated: () -> Unit) {
    val p = LocalPlatform.current
    val repo = LocalSync.current
    val scope = rememberCoroutineScope()
    // The initial address is the one saved on the device, or the platform default when that is
    // blank. For example, an empty saved URL pre-fills the platform's `supabaseUrl`.
    val server = remember {
        mutableStateOf(settings.config.supabaseUrl.ifBlank { p.config.supabaseUrl })
    }
    val familyName = remember { mutableStateOf("") }
    val parentName = remember { mutableStateOf("") }
    val childName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordConfirm = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // Holds the `familyCode` returned by the server. Once it is non-null, the column renders the
    // success view instead of the form.
    val created = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Set while a request is in flight. It changes the button label and stops a second tap from
    // sending a duplicate `createFamily` call.
    val busy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        BackHeader("👪  Créer ma famille", onBack)
        // `weight(1f)` gives the scrolling area all the height left below the header.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Read into a local so the smart cast to non-null holds, and so the share and save
            // lambdas capture this exact code.
            val code = created.value
            if (code != null) {
                Text("🎉 Votre famille est créée !", color = Duo.green, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Text("Voici votre code famille. Notez-le précieusement : il sert à installer l'app sur les autres appareils de la famille (l'enfant, l'autre parent).", color = Duo.text)
                Text(
                    code,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Duo.blueLight).padding(16.dp),
                    color = Duo.blueDark, fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                )
                DuoButton(
                    "📤  Garder le code (copier ou envoyer)", color = Duo.blue, shadowColor = Duo.blueDark,
                    onClick = { p.shareText("Code famille Révisions (à garder, ne pas diffuser) : $code") },
                )
                Text("Votre famille doit maintenant être validée par l'administrateur de l'app : vous pourrez l'utiliser dès que ce sera fait.", color = Duo.textLight, fontSize = 14.sp)
                // This is the only place the server and code are persisted. Leaving through
                // `onBack` after creation saves nothing on the device.
                DuoButton("Continuer", onClick = {
                    settings.save(server.value, code)
                    onCreated()
                })
            } else {
                Text("Créez l'espace de votre famille. Vous ajouterez les autres enfants et parents ensuite, dans l'espace parents.", color = Duo.textLight)
                OutlinedTextField(familyName.value, { familyName.value = it }, label = { Text("Nom de la famille (ex. Famille Martin)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(parentName.value, { parentName.value = it }, label = { Text("Votre prénom (parent)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(childName.value, { childName.value = it }, label = { Text("Un prénom d'enfant") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Mot de passe parent") }, supportingText = { Text("Sera demandé pour gérer les comptes. Vous pourrez ajouter l'autre parent depuis cet espace.") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(passwordConfirm.value, { passwordConfirm.value = it }, label = { Text("Retapez le mot de passe parent") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(contact.value, { contact.value = it }, label = { Text("Votre mail (facultatif)") }, supportingText = { Text("⚠️ Facultatif, vous pouvez le sauter. Il ne servira QUE si vous perdez votre mot de passe : une récupération ouvre l'accès aux enfants.") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
                // Each edit is normalised with `parseServerAddress`. When that returns null, the
                // raw text is kept so a partly typed address stays editable.
                OutlinedTextField(server.value, { raw -> server.value = AppSettings.parseServerAddress(raw) ?: raw }, label = { Text("Adresse du serveur (si vous avez un serveur dédié)") }, supportingText = { Text("Par défaut, le serveur public de l'app. Votre famille y sera validée par l'administrateur.") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
                DuoButton(if (busy.value) "Création…" else "Créer ma famille", onClick = {
                    error.value = when {
                        familyName.value.isBlank() || parentName.value.isBlank() || childName.value.isBlank() ->
                            "Indiquez le nom de la famille, votre prénom et celui d'un enfant."
                        // The length counts characters as typed, without trimming, so "abcde " (6
                        // characters) passes.
                        password.value.length < 6 -> "Le mot de passe parent doit faire au moins 6 caractères."
                        password.value != passwordConfirm.value -> "Les deux mots de passe sont différents."
                        else -> null
                    }
                    if (error.value == null && !busy.value) {
                        busy.value = true
                        scope.launch {
                            runCatching {
                                // Names and contact are trimmed before sending, while the password
                                // is sent exactly as typed, so spaces count toward it.
                                repo.backend.createFamily(
                                    server.value,
                                    CreateFamilyRequest(
                                        familyName.value.trim(), parentName.value.trim(),
                                        childName.value.trim(), password.value, contact.value.trim(),
                                    ),
                                )
                            }.onSuccess { created.value = it.familyCode }
                                .onFailure { error.value = it.message }
                            // Runs after either outcome, so the button becomes usable again after
                            // an error.
                            busy.value = false
                        }
                    }
                })
            }
        }
    }
}

/**
 * L'appareil pointe vers une famille en attente de validation ou désactivée (`family_disabled`).
 * On rappelle `familyStatus` toutes les 30 s tant que l'écran est affiché, ou à la demande ; dès
 * que le statut passe à `active`, on lève le blocage et on appelle `onActive`. Le bouton
 * « Utiliser un autre code famille » remet les réglages de l'appareil à zéro.
 */
@Composable
fun FamilyPendingScreen(settings: AppSettings, onActive: () -> Unit) {
    val repo = LocalSync.current
    val scope = rememberCoroutineScope()
    // Recomputed from settings on each recomposition. Any value other than "family_disabled" shows
    // the waiting variant.
    val disabled = settings.familyInactive == "family_disabled"
    val checking = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // Shared by the polling loop and the manual button. `checking` only drives the button label.
    suspend fun check() {
        checking.value = true
        // On "active", the blocking flag is cleared before `onActive` runs, so the next screen
        // sees the family as usable. Any other status just hides a previous error. A failed call
        // shows its message.
        runCatching { familyStatus(repo) }.onSuccess { s ->
            if (s.status == "active") { settings.familyInactive = null; onActive() }
            else message.value = null
        }.onFailure { message.value = it.message }
        checking.value = false
    }
    // Vérif périodique tant que l'écran est là.
    LaunchedEffect(Unit) {
        // The loop runs as long as the effect stays in composition and is cancelled when the
        // screen leaves. The first automatic check happens 30 seconds after display, not
        // immediately.
        while (true) { delay(30_000); check() }
    }

    ScrollColumn(Modifier.fillMaxSize(), Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon and both texts pick between the suspended and pending wording from the same
        // `disabled` flag.
        Text(if (disabled) "⛔" else "⏳", fontSize = 64.sp)
        Text(
            if (disabled) "Cette famille est suspendue" else "Votre famille attend sa validation",
            color = Duo.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(
            if (disabled) "Contactez l'administrateur de l'app pour la réactiver."
            else "L'administrateur de l'app doit valider votre famille. Cet écran se met à jour tout seul dès que c'est fait.",
            color = Duo.textLight, textAlign = TextAlign.Center,
        )
        // Only failures of the status call fill `message`. A successful non-active answer clears
        // it.
        message.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
        DuoButton(
            if (checking.value) "Vérification…" else "🔄  Vérifier maintenant", color = Duo.blue,
            shadowColor = Duo.blueDark,
            onClick = { scope.launch { check() } },
        )
        DuoButton(
            "Utiliser un autre code famille", color = Color.White, shadowColor = Duo.gray,
            textColor = Duo.text, borderColor = Duo.gray,
            onClick = { settings.reset() },
        )
    }
}
