/*
 * Renders the family management screen, which lists children and parents, edits or deletes them
 * through dialogs, and offers two ways to share an invitation. FamilyScreen reads the family and
 * the sync service from composition locals. Row clicks only set the `edit` or `delete` state, and
 * that state opens the matching dialog at the end of the function. Confirming a dialog passes a
 * suspend call to the local `run` helper, which performs the sync write and reports progress and
 * errors back into the screen state. InviteSection checks once whether a family code exists before
 * it lets the device invitation be shared.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import kotlinx.coroutines.launch

/**
 * Button-label slot content for a RowScope; the text is fixed and takes no parameters.
 */
val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Enregistrer", fontWeight = FontWeight.Bold)
}

val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val firstNameLabel: @Composable () -> Unit = {
    Text("Prénom")
}

val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Supprimer", color = Duo.RedDark, fontWeight = FontWeight.Bold)
}

val cancelButtonText2: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val goToSecurityButtonText: @Composable RowScope.() -> Unit = {
    Text("Aller dans Sécurité", fontWeight = FontWeight.Bold)
}

val cancelButtonText3: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

val changeCodeFirstTitle: @Composable () -> Unit = {
    Text("Changez d'abord le code famille", fontWeight = FontWeight.ExtraBold)
}

val currentCodeWarning: @Composable () -> Unit = {
    Text("Le code famille actuel est aussi la clé de secours du serveur. Avant de l'envoyer, changez-le dans Sécurité : vous pourrez ensuite envoyer l'invitation avec le nouveau code.")
}

/** Gestion des membres de la famille (enfants, parents, jumeaux) et invitations. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamilyScreen(onBack: () -> Unit, onSecurity: () -> Unit) {
    // Members are always read from this family object, so each list recomposes from whatever it
    // currently holds rather than from a local copy.
    val family = LocalFamily.current
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()
    // Holds the last failure message shown at the top of the list; `run` clears it at the start of
    // each new operation.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog; the Member may be a fresh, unsaved one built by an
    // "add" button.
    var edit by remember { mutableStateOf<Member?>(null) }
    var delete by remember { mutableStateOf<Member?>(null) }

    // Runs one sync operation in the screen's coroutine scope. `busy` and `error` are set
    // synchronously before the launch, so the progress text appears on the next frame. Any
    // Exception becomes the error text, with a generic fallback when it has no message, and
    // `finally` resets `busy` on both success and failure.
    fun run(action: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                action()
            } catch (e: Exception) {
                error = e.message ?: "Opération impossible."
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        BackHeader("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67  Famille", onBack)
        ScrollColumn(modifier = Modifier.weight(1f), contentModifier = Modifier.padding(horizontal = 20.dp)) {
            // Error and progress lines sit inside the scrolling column, above the member lists.
            if (error != null) {
                Text("\u26A0\uFE0F $error", color = Duo.redDark, fontWeight = FontWeight.Bold)
            }
            // While `busy` is true, both add buttons below are disabled through `enabled = !busy`.
            if (busy) Text("🔄 Enregistrement…", color = Duo.textLight)

            SectionTitle("🧒 Enfants")
            family.children.forEach { child ->
                val yearId = Catalog.currentYearId(child.id)
                val year = yearId?.let { id -> Catalog.years.firstOrNull { it.id == id } }
                // Resolves the twin id to the sibling's name. If the id matches no current child,
                // the whole suffix collapses to an empty string. For example, twinWith = "c2"
                // naming Léa yields " · jumeau/jumelle de Léa".
                val twin = child.twinWith?.let { id -> family.children.firstOrNull { it.id == id }?.name }?.let { " · jumeau/jumelle de $it" }
                    ?: ""
                // `canDelete` requires more than one child, so the last child can never be deleted
                // from this screen.
                MemberRow(
                    member = child,
                    canDelete = family.children.size > 1,
                    onEdit = { edit = child },
                    onDelete = { delete = child },
                    subtitle = (if (year != null) "📅 ${year.label}" else "\u26A0\uFE0F Aucune année scolaire") + twin,
                )
            }
            // The add button only builds an unsaved Member and opens the edit dialog; nothing is
            // stored until the user confirms.
            DuoButton(
                text = "＋  Ajouter un enfant",
                onClick = {
                    edit = Member(
                        id = family.newChildId(),
                        kind = "child",
                        name = "",
                        emoji = Member.childEmojis[family.children.size % Member.childEmojis.size],
                        position = family.children.size,
                    )
                },
                color = Color.White,
                shadowColor = Duo.gray,
                textColor = Duo.blue,
                borderColor = Duo.gray,
                enabled = !busy,
            )

            SectionTitle("🧑 Parents", Modifier.padding(top = 20.dp))
            // Parents carry no subtitle, and the same more-than-one rule keeps at least one
            // parent.
            family.parents.forEach { parent ->
                MemberRow(
                    member = parent,
                    canDelete = family.parents.size > 1,
                    onEdit = { edit = parent },
                    onDelete = { delete = parent },
                    subtitle = null,
                )
            }
            // Mirrors the child button, but draws the id, kind and emoji pool from the parent
            // side.
            DuoButton(
                text = "＋  Ajouter un parent",
                onClick = {
                    edit = Member(
                        id = family.newParentId(),
                        kind = "parent",
                        name = "",
                        emoji = Member.parentEmojis[family.parents.size % Member.parentEmojis.size],
                        position = family.parents.size,
                    )
                },
                color = Color.White,
                shadowColor = Duo.gray,
                textColor = Duo.blue,
                borderColor = Duo.gray,
                enabled = !busy,
            )

            Text(
                "Le mot de passe de l'espace parents est le même pour tous les parents. Il faut au moins un enfant et un parent.",
                modifier = Modifier.padding(vertical = 16.dp),
                color = Duo.textLight,
                fontSize = 13.sp,
            )

            // InviteSection reads its own composition locals, so it only needs the navigation
            // callback.
            InviteSection(onSecurity = onSecurity)

            Spacer(Modifier.height(16.dp))
        }
    }

    edit?.let { member ->
        var name by remember(member) { mutableStateOf(member.name) }
        var emoji by remember(member) { mutableStateOf(member.emoji) }
        var twinWith by remember(member) { mutableStateOf(member.twinWith) }
        // A member counts as new when its id is not yet among the family's members, which is the
        // case for ids fresh from newChildId or newParentId.
        val isNew = family.members.none { it.id == member.id }
        // Excludes the edited child itself, so a child can never be offered as its own twin.
        val others = family.children.filter { it.id != member.id }

        androidx.compose.material3.AlertDialog(
            onDismissRequest = { edit = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        edit = null
                        run {
                            // Runs inside `run` after the dialog is already closed. The two calls
                            // are sequential in one coroutine, so if saveMember throws, setTwin is
                            // skipped and the error line shows instead. The name is trimmed here,
                            // and the confirm button stays disabled while the name is blank or
                            // only whitespace.
                            sync.saveMember(member.copy(name = name.trim(), emoji = emoji))
                            // The twin link goes through setTwin, which links both children.
                            sync.setTwin(member.id, twinWith)
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text("✓  Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { edit = null }) { Text("Annuler") } },
            title = { Text(if (isNew) "Ajouter ${if (member.isChild) "un enfant" else "un parent"}" else "Modifier ${if (member.isChild) "un enfant" else "un parent"}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Word capitalisation only affects the keyboard; the value stored is whatever
                    // text was typed, trimmed on save.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Prénom") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                        singleLine = true,
                    )
                    // Sélecteur d'avatar.
                    androidx.compose.foundation.layout.FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Offers only the pool that matches the member's kind; the selected option
                        // is the one equal to the current `emoji` state.
                        val pool = if (member.isChild) Member.childEmojis else Member.parentEmojis
                        pool.forEach { option ->
                            Box(
                                Modifier
                                    .size(44.dp)
                                    .clip(androidx.compose.foundation.shape.CircleShape)
                                    .background(if (option == emoji) Duo.blueLight else Color.White)
                                    .border(2.dp, if (option == emoji) Duo.blueSoft else Duo.gray, androidx.compose.foundation.shape.CircleShape)
                                    .clickable { emoji = option },
                                contentAlignment = Alignment.Center,
                            ) { Text(option, fontSize = 22.sp) }
                        }
                    }
                    // The twin picker is hidden for parents and for a family with a single child.
                    if (member.isChild && others.isNotEmpty()) {
                        Text("Jumeau / jumelle", fontWeight = FontWeight.Bold, color = Duo.text)
                        androidx.compose.foundation.layout.FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The "Non" chip is selected exactly when `twinWith` is null, so
                            // exactly one chip is highlighted at a time.
                            TwinChip("Non", twinWith == null) { twinWith = null }
                            others.forEach { other ->
                                TwinChip("${other.emoji} ${other.name}", twinWith == other.id) { twinWith = other.id }
                            }
                        }
                        // The explanation appears as soon as a twin is picked in the dialog,
                        // before anything is saved.
                        if (twinWith != null) {
                            Text(
                                "Même classe et mêmes cours chaque année ; progression et notes séparées.",
                                color = Duo.textLight,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // The school year is not editable here; this line points to where it is set.
                    if (member.isChild) {
                        Text(
                            "Sa classe se choisit dans l'espace parents → Années scolaires.",
                            color = Duo.textLight,
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // Like edit, the confirm handler clears `delete` first and then runs deleteMember
    // asynchronously, so a failure shows in the screen's error line rather than in the dialog.
    delete?.let { member ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { delete = null },
            confirmButton = {
                TextButton(onClick = {
                    delete = null
                    run {
                        // Only the member id is sent; the dialog text warns that a child's own
                        // data goes with it.
                        sync.deleteMember(member.id)
                    }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { delete = null }) { Text("Annuler") } },
            title = { Text("Supprimer ${member.name} ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    if (member.isChild) {
                        "Sa progression, ses révisions, ses séances et ses notes seront définitivement supprimées. Les cours restent disponibles pour les autres enfants."
                    } else {
                        "Ce parent disparaîtra de l'écran de choix du profil."
                    },
                )
            },
            containerColor = Color.White,
        )
    }
}

/** Invitation d'un nouvel appareil de la famille ou d'une autre famille. */
@Composable
private fun InviteSection(onSecurity: () -> Unit) {
    val platform = LocalPlatform.current
    val sync = LocalSync.current
    val settings = LocalSettings.current
    // Three states: null while loading or when authStatus fails, true when a code exists, false
    // when it does not.
    var familyCodeSet by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so the status is fetched once each time this section enters composition.
    // runCatching turns any failure into null instead of letting it escape.
    LaunchedEffect(Unit) {
        familyCodeSet = runCatching { sync.authStatus().familyCodeSet }.getOrNull()
    }
    var showAlert by remember { mutableStateOf(false) }
    SectionTitle("📲 Inviter un appareil")
    Text(
        "Pour installer l'app sur le téléphone ou l'ordinateur d'un membre de la famille : envoie le lien d'installation, l'adresse du serveur et le code famille (SMS, WhatsApp, mail…). Sur le nouvel appareil, il suffit de coller le message reçu au premier lancement. À envoyer uniquement à la famille : pour une autre famille, utilisez « Inviter une autre famille » ci-dessous.",
        color = Duo.textLight,
        fontSize = 14.sp,
    )
    Spacer(Modifier.height(12.dp))
    DuoButton(
        text = "📤  Inviter un appareil",
        onClick = {
            if (familyCodeSet == false) {
                // Only an explicit false blocks sharing; while the status is unknown (null), the
                // invitation is shared directly.
                showAlert = true
            } else {
                // Builds the invitation text from the whole current config and hands it to the
                // platform share sheet.
                platform.shareText(AppSettings.invitation(settings.config))
            }
        },
        color = Duo.blue,
        shadowColor = Duo.blueDark,
    )
    // The dialog's confirm button closes it and then navigates through onSecurity.
    if (showAlert) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showAlert = false },
            confirmButton = { TextButton(onClick = { showAlert = false; onSecurity() }) { Text("Ouvrir Sécurité") } },
            dismissButton = { TextButton(onClick = { showAlert = false }) { Text("Annuler") } },
            title = { Text("Définir le code famille d'abord", fontWeight = FontWeight.ExtraBold) },
            text = {
                Text("L'invitation contient le code famille. Il est vide actuellement : créez-le dans l'espace parents → Sécurité, puis invitez votre premier appareil une fois le code enregistré.")
            },
            containerColor = Color.White,
        )
    }

    Spacer(Modifier.height(24.dp))
    // The second invitation is built from the server URL alone, so no family code is passed into
    // it.
    SectionTitle("👪 Inviter une autre famille")
    Text(
        "Pour faire découvrir l'app à une autre famille : envoie le lien d'installation et l'adresse du serveur, sans votre code famille. Elle crée sa propre famille, puis l'administrateur de l'app valide son inscription. Elle ne voit rien de vos cours ni de vos enfants.",
        color = Duo.textLight,
        fontSize = 14.sp,
    )
    Spacer(Modifier.height(12.dp))
    // Unlike the device invite, this button has no family-code check, since the code is not part
    // of this message.
    DuoButton(
        text = "📤  Inviter une autre famille",
        onClick = {
            platform.shareText(AppSettings.newFamilyInvitation(settings.config.supabaseUrl))
        },
        color = Color.White,
        shadowColor = Duo.gray,
        textColor = Duo.blueDark,
        borderColor = Duo.gray,
    )
}

@Composable
private fun TwinChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The clip comes before the background and border, so both follow the rounded shape. The
    // padding comes after clickable, so the whole padded chip responds to taps.
    Text(
        label,
        modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(if (selected) Duo.blueLight else Color.White)
            .border(2.dp, if (selected) Duo.blueSoft else Duo.gray, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Duo.blueDark else Duo.text,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
    )
}

@Composable
private fun MemberRow(member: Member, canDelete: Boolean, onEdit: () -> Unit, onDelete: () -> Unit, subtitle: String? = null) {
    // The outer vertical padding sits outside the background and spaces the rows apart; the inner
    // 12dp padding keeps the content off the border.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(Color.White, androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
            .border(2.dp, Duo.gray, androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar background tells children and parents apart at a glance: blue for a child,
        // gray for a parent.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(if (member.isChild) Duo.blueLight else Duo.gray),
            contentAlignment = Alignment.Center,
        ) { Text(member.emoji, fontSize = 26.sp) }
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name column take the space left over, pushing the action icons to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(member.name, color = Duo.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            if (subtitle != null) {
                // A subtitle beginning with the same prefix used for the missing-school-year case
                // is shown in orange; every other subtitle is light text.
                Text(subtitle, color = if (subtitle.startsWith("\u26A0\uFE0F")) Duo.orange else Duo.textLight, fontSize = 13.sp)
            }
        }
        // The 44dp circle gives the edit icon a larger tap area than the glyph itself.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .clickable(onClick = onEdit),
            contentAlignment = Alignment.Center,
        ) { Text("\u270F\uFE0F", fontSize = 20.sp) }
        // Without `canDelete`, the trash icon is not drawn at all, so the row has no delete
        // action.
        if (canDelete) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) { Text("\uD83D\uDDD1\uFE0F", fontSize = 20.sp) }
        }
    }
}
