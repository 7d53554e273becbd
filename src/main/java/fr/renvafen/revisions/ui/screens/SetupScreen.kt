/*
 * Shows the server connection screen, both on first launch (no onBack) and from the settings
 * (onBack given), keeping the address and access code as local Compose state seeded from
 * settings.config. Pasting an invitation into the address field fills both fields, and the text
 * under it shows the normalised address that will really be used. The bottom button builds an
 * AppConfig and checks it against the server through a throwaway SyncRepository; settings.save and
 * onDone run only when that check returns a non-null result. When opened from the settings, extra
 * sections write family-wide feature flags and per-parent dashboard choices through LocalSync,
 * show AI usage, and show an admin button only after a server check. Every write failure goes into
 * the same error text shown under the access code field.
 */
package fr.renvafen.revisions.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.AiUsage
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.euros
import fr.renvafen.revisions.data.FamilySettings
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.aiUsage
import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.VersionLabel
import kotlinx.coroutines.launch

/**
 * Réglages de connexion au serveur : adresse et code d'accès.
 *
 * [onBack] présent = écran ouvert depuis les réglages : on peut revenir en
 * arrière sans rien changer. Absent = premier lancement : on commence ici.
 */
@Composable
fun SetupScreen(
    settings: AppSettings,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
    /** Message expliquant pourquoi les réglages s'affichent dans ce cas-là. */
    notice: String? = null,
    /** Affiché au premier lancement : lance la création d'une famille. */
    onCreateFamily: (() -> Unit)? = null,
    /** Affiché si l'utilisateur est admin des familles. */
    onAdmin: (() -> Unit)? = null,
) {
    // This scope serves only the verification started by the bottom button. It is tied to this
    // composition, so leaving the screen cancels a check that is still running.
    val scope = rememberCoroutineScope()
    val family = LocalFamily.current
    // remember has no key here, so the fields read settings.config only once. Later changes to
    // settings while the screen is shown do not overwrite what the user typed.
    var url by remember { mutableStateOf(settings.config.supabaseUrl) }
    var secret by remember { mutableStateOf(settings.config.appSecret) }
    var showSecret by remember { mutableStateOf(false) }
    // While true, the bottom button is disabled and shows the waiting label. It is reset only when
    // the check fails, because on success control passes to onDone.
    var connecting by remember { mutableStateOf(false) }
    // The connection check and every settings write below share this message. Only the start of a
    // new connection attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back header appears only when onBack is given, so a first launch has no way back and
        // must go through the button.
        if (onBack != null) {
            BackHeader("⚙️  Réglages de l'app", onBack)
        }
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A notice takes precedence over the welcome block. The welcome block shows only when
            // there is neither a notice nor onBack. Opened from the settings without a notice, the
            // screen has no header at all.
            if (notice != null) {
                Text("🔑", fontSize = 56.sp)
                Text(
                    notice,
                    color = Duo.text,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
            } else if (onBack == null) {
                Text("🦊", fontSize = 72.sp)
                Text(
                    "Bienvenue !",
                    color = Duo.green,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "Quelques réglages avant de commencer. Ils sont fournis par le " +
                        "parent qui a installé le serveur.",
                    color = Duo.textLight,
                    textAlign = TextAlign.Center,
                )
                // The create-family button lives inside the welcome branch, so it stays hidden
                // whenever a notice is passed, even if onCreateFamily is given.
                if (onCreateFamily != null) {
                    Spacer(Modifier.height(16.dp))
                    DuoButton(
                        "👪  Nouvelle famille ? Créer ma famille",
                        onCreateFamily,
                        color = Duo.blue,
                        shadowColor = Duo.blueDark,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Ou rejoignez votre famille avec son code :",
                        color = Duo.textLight,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
            OutlinedTextField(
                value = url,
                onValueChange = { typed ->
                    val invitation = AppSettings.parseInvitation(typed)
                    if (invitation != null) {
                        // An invitation fills both fields at once, so the pasted code never stays
                        // in the address field. Other text goes through parseServerAddress, and
                        // its null result falls back to the raw text, so ordinary typing is kept
                        // as typed.
                        url = invitation.first
                        secret = invitation.second
                    } else {
                        // Un collage du lien d'hébergement remplit le champ ;
                        // l'adresse effective s'affiche en dessous.
                        url = AppSettings.parseServerAddress(typed) ?: typed
                    }
                },
                label = { Text("Adresse du serveur") },
                placeholder = { Text("https://…") },
                supportingText = {
                    val actual = AppSettings.normalizeServerUrl(url)
                    Text(
                        if (actual.isEmpty()) {
                            "L'adresse, ou collez ici l'invitation reçue d'un parent"
                        } else {
                            "Adresse utilisée : $actual"
                        },
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(12.dp))
            // The code is stored exactly as typed and trimmed only when the bottom button builds
            // the config. Tapping the trailing icon flips showSecret, which switches between the
            // masked and plain rendering.
            OutlinedTextField(
                value = secret,
                onValueChange = { secret = it },
                label = { Text("Code d'accès") },
                supportingText = { Text("Fourni par le parent qui a installé le serveur") },
                visualTransformation = if (showSecret) VisualTransformation.None
                else PasswordVisualTransformation(),
                trailingIcon = {
                    Text(
                        if (showSecret) "🙈" else "👁️",
                        fontSize = 20.sp,
                        modifier = Modifier
                            .clickable { showSecret = !showSecret }
                            .padding(12.dp),
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            )

            // The warning row takes up space only while a message is set.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold)
            }

            // Fonctionnalités du volet enfant que le parent peut activer.
            if (onBack != null) {
                // The settings switches use their own remembered scope, created only in this
                // branch. Their writes are independent of the verification scope above.
                val familySync = LocalSync.current
                val settingsScope = rememberCoroutineScope()
                // The flags are read from Catalog.familySettings at composition time. Each update
                // lambda copies that snapshot with one flag changed, so switching off grades sends
                // features.copy(grades = false), with the other three flags as they were last
                // read.
                val features = Catalog.familySettings
                Spacer(Modifier.height(24.dp))
                Text(
                    "Fonctionnalités pour l'enfant (toute la famille)",
                    color = Duo.text,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Each entry holds a label, the current value shown by the switch and a builder
                // for the new FamilySettings. The switch has no local state, so it moves only when
                // the value read from Catalog.familySettings changes on a later composition.
                listOf<Triple<String, Boolean, (Boolean) -> FamilySettings>>(
                    Triple("🔁 Révisions prévues (révision du jour, répétition espacée)",
                        features.reviews) { v -> features.copy(reviews = v) },
                    Triple("📊 Notes et bulletin", features.grades) { v -> features.copy(grades = v) },
                    Triple("📚 Prochaine leçon (« Continuer » sur l'accueil de l'enfant)",
                        features.nextLesson) { v -> features.copy(nextLesson = v) },
                    Triple("📈 Note globale sur l'accueil de l'enfant",
                        features.globalScore) { v -> features.copy(globalScore = v) },
                ).forEach { (label, on, update) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            color = Duo.text,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(
                            checked = on,
                            onCheckedChange = { v ->
                                settingsScope.launch {
                                    // When the sync is not configured, the write is skipped
                                    // without a message. A thrown failure puts its message into
                                    // error instead of crashing the coroutine.
                                    if (familySync.configured) {
                                        runCatching { familySync.saveFamilySettings(update(v)) }
                                            .onFailure { error = it.message }
                                    }
                                }
                            },
                        )
                    }
                }

                // Ce que CE parent veut voir sur son tableau de bord : ses
                // réglages à lui seul.
                val familyState = LocalFamily.current
                // The dashboard section is per parent and is shown only when a current parent is
                // known.
                val me = familyState.currentParent
                if (me != null) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        "Mon tableau de bord (${me.name})",
                        color = Duo.text,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "Les sections que vous voulez voir ; chaque parent a ses propres " +
                            "choix.",
                        color = Duo.textLight,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The keys are the strings stored in hiddenSections. Each switch shows the
                    // inverse: on means the key is absent from the hidden collection.
                    listOf(
                        "score" to "📈 Note globale de l'enfant",
                        "exams" to "📅 Contrôles à venir",
                        "weak" to "🎯 Points à revoir",
                        "flags" to "🚩 Exercices signalés",
                        "assignments" to "📌 Révisions demandées",
                        "forecast" to "🔁 Révisions prévues / prochaine leçon",
                        "grades" to "📊 Notes",
                        "progression" to "📈 Progression",
                        "activity" to "🕘 Activité récente",
                    ).forEach { (key, label) ->
                        val hidden = key in me.hiddenSections
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                label,
                                color = Duo.text,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f),
                            )
                            Switch(
                                checked = !hidden,
                                onCheckedChange = { show ->
                                    val next = if (show) {
                                        // next is computed from me.hiddenSections as it was at
                                        // composition. For example, with only "grades" hidden,
                                        // showing grades gives a collection without "grades", and
                                        // hiding "activity" instead gives one holding both keys.
                                        me.hiddenSections - key
                                    } else {
                                        me.hiddenSections + key
                                    }
                                    settingsScope.launch {
                                        if (familySync.configured) {
                                            runCatching {
                                                // The whole new collection is sent for this parent's
                                                // id, not just the key that changed.
                                                familySync.saveParentPrefs(me.id, next)
                                            }.onFailure { error = it.message }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }

                // Utilisation de l'IA (scan, correction) : coût mensuel et
                // crédit restant, avec la règle en cas d'épuisement.
                var usage by remember { mutableStateOf<AiUsage?>(null) }
                // The Unit key makes the fetch run once each time this branch enters composition.
                // Any failure yields null, which hides the whole AI section.
                LaunchedEffect(Unit) {
                    if (familySync.configured) {
                        usage = runCatching { familySync.aiUsage() }.getOrNull()
                    }
                }
                if (usage != null) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        "🤖 Intelligence artificielle",
                        color = Duo.text,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        buildString {
                            // A null credit means no limit and shows "Sans limite"; otherwise the
                            // credit is formatted with euros. The monthly spend is always
                            // appended. The line turns red only when the credit is exactly zero.
                            append(usage!!.creditCents?.let { "Crédit restant : ${euros(it)}" } ?: "Sans limite")
                            append(" · utilisé ce mois-ci : ${euros(usage!!.spentCents)}")
                        },
                        color = if (usage!!.creditCents == 0) Duo.redDark else Duo.textLight,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The explanation of what pauses when the credit runs out appears only when a
                    // credit limit exists.
                    if (usage!!.creditCents != null) {
                        Text(
                            "Le scan des cours et la correction des réponses libres " +
                                "utilisent l'IA. Quand le crédit est épuisé, ces fonctions " +
                                "se mettent en pause jusqu'à ce que l'administrateur le " +
                                "recharge ; le reste de l'app fonctionne normalement.",
                            color = Duo.textLight,
                            fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // Accès à l'écran d'administration des familles.
                // Affiché uniquement pour l'admin.
                if (onAdmin != null) {
                    // isAdmin starts false, and a failed or unconfigured check keeps it false. The
                    // button appears only when onAdmin is given and the server has answered true.
                    var isAdmin by remember { mutableStateOf(false) }
                    LaunchedEffect(Unit) {
                        if (familySync.configured) {
                            isAdmin = runCatching { familySync.isAdmin() }.getOrDefault(false)
                        }
                    }
                    if (isAdmin) {
                        Spacer(Modifier.height(24.dp))
                        DuoButton(
                            "🛠️  Administration des familles",
                            onAdmin,
                            color = Color.White,
                            shadowColor = Duo.gray,
                            textColor = Duo.text,
                            borderColor = Duo.gray,
                        )
                    }
                }
            }

            // Bas de l'écran : soutien au développement et version de l'app.
            if (onBack != null) {
                // The two donation entries open their pages through the platform's openUrl. The
                // version label below is skipped when appVersion is blank.
                val platform = LocalPlatform.current
                Spacer(Modifier.height(32.dp))
                Text(
                    "Application gratuite, sans publicité et open source. Pour soutenir " +
                        "son développement :",
                    color = Duo.textLight,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "☕ Ko-fi",
                        color = Duo.blue,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { platform.openUrl("https://ko-fi.com/exampledev") }
                            .padding(8.dp),
                    )
                    Text(
                        "❤️ Liberapay",
                        color = Duo.blue,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { platform.openUrl("https://liberapay.com/exampledev/donate") }
                            .padding(8.dp),
                    )
                }
                platform.appVersion.takeIf { it.isNotBlank() }?.let { VersionLabel(it) }
            }
        }

        // Le bouton reste fixé en bas de l'écran, hors du défilement.
        Box(Modifier.padding(16.dp)) {
            // The label checks connecting first, so a running check shows the waiting text on both
            // first launch and settings. Otherwise it is "Commencer" without onBack and
            // "Enregistrer" with it.
            DuoButton(
                when {
                    connecting -> "Vérification…"
                    onBack == null -> "Commencer"
                    else -> "Enregistrer"
                },
                {
                    // connecting is set before the coroutine starts, so the button is disabled at
                    // once and a second tap cannot start a parallel check. The enabled condition
                    // also needs a non-blank address and code.
                    connecting = true
                    error = null
                    // The config is built at click time from the normalised address and the
                    // trimmed code, so later typing has no effect on this attempt. For example, "
                    // abc " becomes "abc".
                    val config = AppConfig(
                        AppSettings.normalizeServerUrl(url),
                        secret.trim(),
                    )
                    scope.launch {
                        // Le serveur doit répondre et accepter le code avant
                        // d'enregistrer les réglages.
                        val accepted = runCatching {
                            // Backend receives a lambda that always returns this config, so the
                            // check uses the typed values and not the saved ones. A thrown
                            // exception counts as a refusal, just like a null result, and both
                            // show the same message.
                            SyncRepository(Backend({ config }), family).fetchSyncMeta() != null
                        }.getOrDefault(false)
                        if (accepted) {
                            // The normalised values are saved and copied back into the fields
                            // before onDone. connecting stays true because the screen is expected
                            // to be left.
                            settings.save(config.supabaseUrl, config.appSecret)
                            url = config.supabaseUrl
                            secret = config.appSecret
                            onDone()
                        } else {
                            error = "Code d'accès refusé par le serveur"
                            connecting = false
                        }
                    }
                },
                enabled = !connecting && url.isNotBlank() && secret.isNotBlank(),
            )
        }
    }
}
