package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import fr.renvafen.revisions.data.BackendException
import fr.renvafen.revisions.data.SyncStatus
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.platform.ParentBiometrics
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.VersionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sélecteur de profil : grand emoji + cartes pleine largeur.
 * Les élèves entrent directement ; les comptes parents sont protégés par un mot
 * de passe (au moins 6 caractères), le même pour tous les parents. Le premier
 * parent à se connecter crée le mot de passe. Tout est lu dans [LocalFamily].
 */
@Composable
fun ProfileScreen(onChild: (String) -> Unit, onParent: () -> Unit) {
    val family = LocalFamily.current
    val sync = LocalSync.current
    // Chaque retour au profil reverrouille l'espace parents.
    LaunchedEffect(Unit) { sync.lockParent() }
    // Un seul parent est « en cours d'authentification » à la fois : l'id du parent
    // dont la pop-up est ouverte (null = fermée).
    var loginFor by remember { mutableStateOf<String?>(null) }

    // Tout le contenu (entête + cartes) défile ensemble.
    ScrollColumn(
        modifier = Modifier.fillMaxSize(),
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🦊", fontSize = 80.sp)
        Text("Révisions", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
            color = Duo.green)
        Spacer(Modifier.height(4.dp))
        Text("Qui révise aujourd'hui ?", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            color = Duo.textLight)
        Spacer(Modifier.height(32.dp))

        family.children.forEach { child ->
            ProfileCard(child.emoji, child.name, "Élève", Duo.blueLight,
                onClick = { onChild(child.id) })
        }
        if (family.children.isEmpty()) {
            // An empty list means "no children yet" only after a completed sync. Before that, it
            // means the family has not loaded.
            Text(if (sync.status == SyncStatus.Synced)
                    "Aucun enfant pour l'instant : un parent peut en ajouter dans l'espace parents → Famille."
                 else
                    "Chargement de la famille… (connexion internet nécessaire la première fois)",
                color = Duo.textLight, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
        }
        family.parents.forEach { parent ->
            ProfileCard(parent.emoji, parent.name, "🔒 Espace parents", Duo.gray,
                onClick = { loginFor = parent.id })
        }

        // Version de l'app affichée en bas, sauf si vide.
        val version = LocalPlatform.current.appVersion.takeIf { it.isNotBlank() }
        if (version != null) {
            Spacer(Modifier.height(24.dp))
            VersionLabel(version)
        }
    }

    loginFor?.let { id ->
        val parentName = family.parents.find { it.id == id }?.name ?: ""
        ParentUnlockDialog(
            name = parentName,
            onDismiss = { loginFor = null },
            onSuccess = { family.currentParentName = parentName; family.currentParentId = id
                loginFor = null; onParent() },
        )
    }
}

/** Carte d'un profil : emoji dans un disque de couleur + nom + rôle. */
@Composable
private fun ProfileCard(emoji: String, name: String, subtitle: String, avatarBg: Color,
                        onClick: () -> Unit) {
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        borderColor = Duo.gray, contentAlignment = Alignment.CenterStart) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(avatarBg),
                contentAlignment = Alignment.Center) {
                Text(emoji, fontSize = 30.sp)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp,
                    color = Duo.text)
                Text(subtitle, color = Duo.textLight, fontSize = 14.sp)
            }
            Text("›", fontSize = 30.sp, color = Duo.grayDark)
        }
    }
}

/**
 * Pop-up du mot de passe parents (le même pour tous les parents). À la première
 * utilisation, on le crée (avec confirmation) ; ensuite il sert à déverrouiller
 * l'espace parents. L'empreinte (Android) permet de se reconnecter sans retaper
 * le mot de passe.
 */
@Composable
private fun ParentUnlockDialog(
    name: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()

    var passwordSet by remember { mutableStateOf<Boolean?>(null) }  // null = vérification…
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempts by remember { mutableStateOf(0) }                  // 1ère vérif + « Réessayer »
    // Proposition d'activer l'empreinte affichée juste après une connexion réussie.
    var suggestFingerprint by remember { mutableStateOf(false) }

    val platform = LocalPlatform.current
    val biometrics = platform.biometrics
    // Empreinte (Android) : tentée dès l'ouverture si elle est activée. Si elle
    // échoue, on retombe sur le champ ci-dessous.
    LaunchedEffect(Unit) {
        // This runs once per opening, alongside the password check keyed on attempts. A
        // fingerprint success can close the dialog before that check has answered.
        if (biometrics.isEnabled()) unlockWithFingerprint(scope, { busy = it }, { error = it }, biometrics, sync, onSuccess)
    }

    // Vérifie que le compte a un mot de passe parent (relancé par « Réessayer »).
    LaunchedEffect(attempts) {
        error = null
        // The check reruns each time attempts changes. Clearing error first hides the previous
        // message and the "Réessayer" button while it runs. On failure passwordSet stays null,
        // which brings the retry button back.
        try { passwordSet = sync.parentPasswordSet() }
        catch (e: Exception) { error = e.message ?: "Connexion impossible." }
    }

    fun submit() {
        busy = true; error = null
        scope.launch {
            try {
                // Only the two button branches and the true branch's onDone call submit(), so
                // passwordSet is never null here, and the else branch means "no password yet,
                // create it".
                if (passwordSet == true) sync.unlockParent(password)
                else sync.setParentPassword(password, null)
                // Après la connexion, on propose d'accélérer la prochaine fois.
                if (biometrics.isAvailable && !biometrics.isEnabled() &&
                    platform.store.getString(KEY_NO_FINGERPRINT_SUGGESTION) != "1") {
                    suggestFingerprint = true
                } else {
                    onSuccess()
                }
            } catch (e: Exception) {
                error = e.message ?: "Connexion impossible."
                // Both fields are cleared after a failure. In creation mode the user must retype
                // and reconfirm.
                password = ""; confirm = ""
            } finally { busy = false }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(24.dp)).background(Color.White).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The offer replaces the whole dialog content, so the lock header and fields disappear
            // once the password has been accepted.
            if (suggestFingerprint) {
                FingerprintSuggestion(busy, error,
                    onActivate = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                // The session secret is stored only once the server has prepared
                                // it. If either step fails, the error stays on the suggestion
                                // screen and "Plus tard" still opens the parent space.
                                val secret = sync.prepareDeviceUnlock()
                                biometrics.save(secret)
                                onSuccess()
                            } catch (e: Exception) {
                                error = e.message ?: "Activation impossible."
                            } finally { busy = false }
                        }
                    },
                    onLater = onSuccess,
                    onNever = { platform.store.putString(KEY_NO_FINGERPRINT_SUGGESTION, "1"); onSuccess() },
                )
            } else {
            Text("🔒", fontSize = 40.sp)
            Text("Espace parents", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                color = Duo.text)
            Text(name, color = Duo.textLight)
            Spacer(Modifier.height(16.dp))

            when (passwordSet) {
                // With a failed check this shows nothing. The error text and "Réessayer" below
                // take over.
                null -> if (error == null) Text("Vérification…", color = Duo.textLight)
                true -> PasswordField(password, { password = it }, "Mot de passe parent",
                    onDone = { if (password.isNotEmpty()) submit() })
                false -> {
                    Text("Choisissez le mot de passe des parents (au moins 6 caractères). Il est le même pour tous les parents et protège l'espace parents sur tous les appareils.",
                        color = Duo.textLight, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // No onDone here, so the keyboard shows Next and cannot submit. Creation then
                    // goes only through the button, which enforces length and match.
                    PasswordField(password, { password = it }, "Nouveau mot de passe")
                    Spacer(Modifier.height(8.dp))
                    PasswordField(confirm, { confirm = it }, "Confirmer le mot de passe")
                    // The mismatch warning waits until something is typed in the confirmation, so
                    // it doesn't flash while the first field is being filled.
                    if (confirm.isNotEmpty() && confirm != password) {
                        Text("Les deux mots de passe sont différents.",
                            color = Duo.redDark, fontSize = 13.sp)
                    }
                }
            }

            error?.let {
                Spacer(Modifier.height(10.dp))
                Text("⚠️ $it", color = Duo.redDark,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(16.dp))
            // Empreinte (Android) : raccourci pour ouvrir l'espace parents sans retaper
            // le mot de passe.
            if (passwordSet == true && biometrics.isEnabled()) {
                // Offered only for an existing password and an enabled fingerprint. It is disabled
                // during any request, so two unlocks cannot overlap.
                DuoButton("👆  Empreinte", {
                    unlockWithFingerprint(scope, { busy = it }, { error = it }, biometrics, sync, onSuccess)
                }, color = Duo.blue,
                    shadowColor = Duo.blueDark, enabled = !busy)
                Spacer(Modifier.height(10.dp))
            }
            when {
                // The retry button appears only when the existence check itself failed. A submit
                // error with passwordSet known keeps the normal button.
                passwordSet == null && error != null ->
                    DuoButton("Réessayer", { attempts++ })
                passwordSet == true ->
                    DuoButton(if (busy) "Vérification…" else "Ouvrir", { submit() },
                        enabled = !busy && password.isNotEmpty())
                passwordSet == false ->
                    DuoButton(if (busy) "Enregistrement…" else "Créer le mot de passe", { submit() },
                        enabled = !busy && password.length >= 6 && password == confirm)
            }
            }
        }
    }
}

/** Préférence : ne plus proposer l'empreinte après une connexion par mot de passe. */
private const val KEY_NO_FINGERPRINT_SUGGESTION = "no_fingerprint_suggestion"

/**
 * Ouvre l'espace parents avec le mot de passe, ou le crée s'il n'existe pas encore ; puis
 * propose l'empreinte si elle est disponible et pas encore activée.
 */
internal fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sync: SyncRepository,
    onSuccess: () -> Unit,
    passwordSet: MutableState<Boolean>,
    password: MutableState<String>,
    biometrics: ParentBiometrics,
    platform: Platform,
    suggestFingerprint: MutableState<Boolean>,
    confirm: MutableState<String>,
) {
    busy.value = true; error.value = null
    scope.launch {
        try {
            // Only the two button branches and the true branch's onDone call submit(), so
            // passwordSet is never null here, and the else branch means "no password yet,
            // create it".
            if (passwordSet.value == true) sync.unlockParent(password.value)
            else sync.setParentPassword(password.value, null)
            // Après la connexion, on propose d'accélérer la prochaine fois.
            if (biometrics.isAvailable && !biometrics.isEnabled() &&
                platform.store.getString(KEY_NO_FINGERPRINT_SUGGESTION) != "1") {
                suggestFingerprint.value = true
            } else {
                onSuccess()
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Connexion impossible."
            // Both fields are cleared after a failure. In creation mode the user must retype
            // and reconfirm.
            password.value = ""; confirm.value = ""
        } finally { busy.value = false }
    }
}

/**
 * Tente le déverrouillage parent par empreinte : lit le secret de session mémorisé
 * sur l'appareil puis ouvre l'espace parents. En cas d'échec, on retombe sur le
 * mot de passe.
 */
internal fun unlockWithFingerprint(
    scope: kotlinx.coroutines.CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    biometrics: fr.renvafen.revisions.platform.ParentBiometrics,
    sync: fr.renvafen.revisions.data.SyncRepository,
    onSuccess: () -> Unit,
) {
    // busy is set before the coroutine starts, so the buttons are disabled on the very next frame.
    setBusy(true); setError(null)
    scope.launch {
        try {
            // A null secret from read() ends the attempt silently. No error is shown and onSuccess
            // is not called, but finally still clears busy, so the password field stays usable.
            val secret = biometrics.read() ?: return@launch
            sync.unlockDevice(secret)
            onSuccess()
        } catch (e: Exception) {
            // Appareil rejeté (« bad_device ») : on efface le secret mémorisé ;
            // le champ « Mot de passe » prend le relais.
            if ((e as? BackendException)?.code == "bad_device") biometrics.clear()
            setError(e.message ?: "Connexion impossible.")
        } finally { setBusy(false) }
    }
}

/** Proposition d'activer l'empreinte juste après une connexion par mot de passe. */
@Composable
private fun FingerprintSuggestion(
    busy: Boolean,
    error: String?,
    onActivate: () -> Unit,
    onLater: () -> Unit,
    onNever: () -> Unit,
) {
    Text("👆", fontSize = 40.sp)
    Text("Plus rapide la prochaine fois ?", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
        color = Duo.text, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text("Activez l'empreinte sur ce téléphone pour ouvrir l'espace parents sans taper le mot de passe.",
        color = Duo.text, fontSize = 15.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(6.dp))
    Text("À faire seulement sur le téléphone d'un parent : Android accepte toutes les empreintes enregistrées sur le téléphone.",
        color = Duo.textLight, fontSize = 13.sp, textAlign = TextAlign.Center)
    if (error != null) {
        Spacer(Modifier.height(8.dp))
        Text("⚠️ $error", color = Duo.redDark,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(16.dp))
    DuoButton(if (busy) "Activation…" else "👆  Activer l'empreinte", onActivate,
        color = Duo.blue,
        shadowColor = Duo.blueDark, enabled = !busy)
    Spacer(Modifier.height(4.dp))
    TextButton(onClick = onLater, enabled = !busy) { Text("Plus tard") }
    TextButton(onClick = onNever, enabled = !busy) { Text("Non merci") }
}

/** Champ de saisie du mot de passe, avec œil pour afficher / masquer la frappe. */
@Composable
fun PasswordField(value: String, onChange: (String) -> Unit, label: String,
                  onDone: (() -> Unit)? = null) {
    // Each field starts masked and keeps its own show/hide state.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (visible) VisualTransformation.None
                               else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        trailingIcon = {
            Text(if (visible) "🙈" else "👁️",
                modifier = Modifier.clickable { visible = !visible }.padding(12.dp),
                fontSize = 20.sp)
        },
    )
}
