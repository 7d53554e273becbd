/*
 * Shows the course tree for editing: subjects, their units, themes and lessons, expanded on
 * demand, with each row opening a dialog of actions. An action either runs a suspend call at once
 * through launch, which sets busy and clears error, or sets a pending state variable. That
 * variable opens its own dialog (rename, delete, move, copy, share, flagged exercises or photos),
 * and the action runs only on confirmation. alphaKey gives the accent-free, lowercase form used to
 * find twin subjects and duplicate lessons. Below the tree, the list of share codes, ShareDialog
 * and ImportDialog create, send, disable and read back share codes.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SharedPackage
import fr.renvafen.revisions.data.Sharing
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.ChoiceChip
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import fr.renvafen.revisions.ui.screens.ComposableSingletonsManageScreen as Labels
import kotlinx.coroutines.launch
import java.text.Normalizer

/** Clé de tri d'un nom : minuscules, sans accents, sans emoji ni ponctuation en tête. Se lit `alphaKey(nom)` comme
 *  `nom.alphaKey()`. */
internal val alphaKey: String.() -> String = {
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        .trimStart { !it.isLetterOrDigit() }.trim().lowercase()
}

/** Une suppression qui attend sa confirmation. */
internal class PendingDelete(val title: String, val message: String, val action: suspend () -> Unit)

/** Un renommage : [kind] « subject », « unit », « theme » ou « lesson » ; [number] d'un chapitre, [unitLabel] d'une
 *  matière (le nom de ses parties). */
internal class PendingRename(val kind: String, val id: String, val title: String, val number: Int?, val unitLabel: String?)

/**
 * Gestion des cours : l'arbre matières → chapitres → thèmes → leçons, chaque élément avec son menu (renommer,
 * partager, déplacer, copier, fusionner, supprimer…), les codes de partage de la famille et l'import d'un cours
 * partagé.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManageScreen(onClose: () -> Unit, onUpdate: (String) -> Unit, onExplore: (String) -> Unit) {
    val sync = LocalSync.current
    val platform = LocalPlatform.current
    /**
     * Server URL from the settings, combined with each share code to build the full token.
     */
    val serverUrl = LocalSettings.current.config.supabaseUrl
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    /**
     * Ids of the expanded nodes at every level, held in one set; a new set is assigned on each
     * change so the state updates.
     */
    var open by remember { mutableStateOf(emptySet<String>()) }
    /**
     * Title and actions of the node whose menu is open, or null when no menu is shown.
     */
    var menu by remember { mutableStateOf<Pair<String, List<MenuAction>>?>(null) }
    var pendingDelete by remember { mutableStateOf<PendingDelete?>(null) }
    var pendingRename by remember { mutableStateOf<PendingRename?>(null) }
    /**
     * Text fields shared by the rename dialog, filled by rename before the dialog opens.
     */
    val title = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val unitLabel = remember { mutableStateOf("") }
    var moveFor by remember { mutableStateOf<Subject?>(null) }
    var copyFor by remember { mutableStateOf<Subject?>(null) }
    var shareTarget by remember { mutableStateOf<ShareTarget?>(null) }
    var importOpen by remember { mutableStateOf(false) }
    var flaggedLesson by remember { mutableStateOf<String?>(null) }
    var photosFor by remember { mutableStateOf<Lesson?>(null) }

    // The actions passed in clear busy themselves once done.
    fun launch(action: suspend () -> Unit) {
        // Used for actions run straight from a menu or dialog; the delete dialog performs the same
        // two steps itself before calling manageScreenRunPending.
        busy.value = true
        error.value = null
        scope.launch { action() }
    }

    fun toggle(id: String) {
        // Adds the id when absent and removes it when present.
        open = if (id in open) open - id else open + id
    }

    fun rename(r: PendingRename) {
        // Fills the fields first, then sets pendingRename, so the dialog opens already filled; a
        // missing number or part name becomes an empty field.
        title.value = r.title
        number.value = r.number?.toString() ?: ""
        unitLabel.value = r.unitLabel ?: ""
        pendingRename = r
    }

    /**
     * The label follows the node's state at the moment the menu is built.
     */
    fun openAction(id: String) = MenuAction(if (id in open) "📁 Refermer" else "📂 Ouvrir") { toggle(id) }

    val subjects = Catalog.allSubjects.sortedWith(SubjectNameComparator)
    /**
     * May be null, in which case no copy-here buttons appear.
     */
    val activeYear = Catalog.activeYear

    Column(Modifier.fillMaxSize()) {
        BackHeader("📚  Gérer les cours", onClose)
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
            if (busy.value) Text("🔄 En cours…", color = Duo.textLight)
            YearSelector()
            DuoButton(
                text = "📥  Importer un cours partagé",
                onClick = { importOpen = true },
                color = Color.White,
                shadowColor = Duo.gray,
                textColor = Duo.blueDark,
                borderColor = Duo.gray,
            )

            SectionTitle("📚 Matières")
            if (subjects.isEmpty()) Text("Aucun cours pour l'instant.", color = Duo.textLight)
            // Each subject row is followed by its open units, themes and lessons, drawn at depths
            // 0 to 3.
            subjects.forEach { s ->
                val year = Catalog.years.firstOrNull { it.id == s.yearId }
                // Its twin: the same subject written again in the same class.
                val twin = subjects.firstOrNull { it.id != s.id && it.yearId == s.yearId && it.name.alphaKey() == s.name.alphaKey() }
                // Twins are matched by alphaKey, so « Maths » and « 📐 maths » in the same class
                // offer each other a merge. Only the first twin found is offered.
                NodeRow(0, "${s.emoji} ${s.name}", year?.label, s.id in open, { toggle(s.id) }) {
                    // listOfNotNull drops the merge entry when there is no twin.
                    menu = "${s.emoji} ${s.name}" to listOfNotNull(
                        openAction(s.id),
                        MenuAction("✏️ Renommer") { rename(PendingRename("subject", s.id, s.name, null, s.unitLabel)) },
                        twin?.let { t -> MenuAction("🔀 Fusionner avec ${t.emoji} ${t.name}") { launch { mergeSubjects(sync, s, t, error, busy) } } },
                        MenuAction("➡️ Déplacer vers une classe") { moveFor = s },
                        MenuAction("📋 Copier vers une classe") { copyFor = s },
                        MenuAction("🔗 Partager") { shareTarget = ShareTarget("subject", s.id, s.name) },
                        MenuAction("🗑️ Supprimer", danger = true) {
                            // The closure keeps s, and the deletion runs only once confirmed in
                            // the pending dialog.
                            pendingDelete = PendingDelete("Supprimer ${s.name} ?", "Tous ses chapitres, thèmes et leçons seront supprimés.") {
                                manageScreenDeleteSubject(sync, s)
                            }
                        },
                    )
                }
                // A subject of another class can be copied into the class looked at.
                if (activeYear != null && s.yearId != activeYear.id) {
                    TextButton(
                        onClick = { launch { copySubject(sync, s, activeYear, error, busy) } },
                        modifier = Modifier.padding(start = 16.dp),
                        content = Labels.copyHereLabel,
                    )
                }
                // Units, themes and lessons are shown only while their parent's id is in open.
                if (s.id in open) s.units.forEach { u ->
                    val unitTitle = "${s.unitLabel} ${u.number}" + if (u.title.isNotBlank()) " : ${u.title}" else ""
                    // The part name comes first, giving for example « Chapitre 3 : Fractions », or
                    // « Chapitre 3 » when the unit title is blank.
                    NodeRow(1, unitTitle, null, u.id in open, { toggle(u.id) }) {
                        // The unit menu offers no merge, move or copy, and its share title is
                        // prefixed with the subject name.
                        menu = unitTitle to listOf(
                            openAction(u.id),
                            MenuAction("✏️ Renommer") { rename(PendingRename("unit", u.id, u.title, u.number, null)) },
                            MenuAction("🔗 Partager") { shareTarget = ShareTarget("unit", u.id, "${s.name} · $unitTitle") },
                            MenuAction("🗑️ Supprimer", danger = true) {
                                pendingDelete = PendingDelete("Supprimer $unitTitle ?", "Ses thèmes et leçons seront supprimés.") {
                                    deleteUnit(sync, u)
                                }
                            },
                        )
                    }
                    if (u.id in open) u.themes.forEach { t ->
                        NodeRow(2, "${t.emoji} ${t.name}", null, t.id in open, { toggle(t.id) }) {
                            menu = "${t.emoji} ${t.name}" to listOf(
                                openAction(t.id),
                                MenuAction("✏️ Renommer") { rename(PendingRename("theme", t.id, t.name, null, null)) },
                                MenuAction("🔗 Partager") { shareTarget = ShareTarget("theme", t.id, t.name) },
                                MenuAction("🗑️ Supprimer", danger = true) {
                                    pendingDelete = PendingDelete("Supprimer le thème ${t.name} ?", "Ses leçons seront supprimées.") {
                                        deleteTheme(sync, t)
                                    }
                                },
                            )
                        }
                        if (t.id in open) t.lessons.forEach { l ->
                            val photos = Catalog.scansForLessons(listOf(l.id)).flatMap { it.pages }
                            // Lessons pass null for open and onToggle, so NodeRow draws no arrow;
                            // the subtitle counts flagged exercises when there are any.
                            NodeRow(3, "📄 ${l.title}", if (l.flagged.isNotEmpty()) "🚩 ${l.flagged.size} signalé(s)" else null, null, null) {
                                // The flagged entry also appears when only the flag log has
                                // entries, and the photos entry counts pages across all the
                                // lesson's scans.
                                menu = "📄 ${l.title}" to listOfNotNull(
                                    MenuAction("🔎 Détail de la leçon") { onExplore(l.id) },
                                    MenuAction("📷 Compléter par un scan") { onUpdate(l.id) },
                                    MenuAction("✨ Créer des variantes") { launch { generateVariants(sync, l, error, busy) } },
                                    if (l.flagged.isNotEmpty() || l.flagLog.isNotEmpty()) MenuAction("🚩 Exercices signalés") { flaggedLesson = l.id } else null,
                                    if (photos.isNotEmpty()) MenuAction("🖼️ Photos (${photos.size})") { photosFor = l } else null,
                                    MenuAction("✏️ Renommer") { rename(PendingRename("lesson", l.id, l.title, null, null)) },
                                    MenuAction("🗑️ Supprimer", danger = true) {
                                        pendingDelete = PendingDelete("Supprimer la leçon ${l.title} ?", "Ses exercices seront supprimés.") {
                                            deleteLesson(sync, l)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // Lessons of one theme with the same title, after the first.
            val extra = Catalog.allSubjects.flatMap { s ->
                s.units.flatMap { u -> u.themes.flatMap { t -> t.lessons.groupBy { it.title.alphaKey() }.values.flatMap { it.drop(1) } } }
            }
            // Built from all subjects, not only the open ones. Within each theme, lessons with the
            // same alphaKey keep the first and list the rest, so « Les verbes », « les Verbés »
            // and « Nombres » yield only the second.
            if (extra.isNotEmpty()) {
                Row {
                    // Runs in the screen scope without setting busy; it is given notice, whose
                    // dialog opens once notice is set.
                    TextButton(onClick = { scope.launch { manageScreenDeleteLessons(extra, this@Row, sync, notice) } }) {
                        Text("🧹 Retirer ${extra.size} leçon(s) en double", color = Duo.blueDark)
                    }
                }
            }

            SectionTitle("🔗 Codes de partage", Modifier.padding(top = 12.dp))
            if (Catalog.shares.isEmpty()) Text("Aucun cours partagé.", color = Duo.textLight)
            // One card per share, showing its title, its full token, and send, copy and disable
            // buttons.
            Catalog.shares.forEach { share ->
                val token = Sharing.token(serverUrl, share.code)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                ) {
                    Text(share.title, color = Duo.text, fontWeight = FontWeight.ExtraBold)
                    Text(token, color = Duo.textLight, fontSize = 13.sp)
                    FlowRow {
                        // The message uses the first part of Sharing.scope for the share's kind
                        // and item.
                        TextButton(
                            onClick = {
                                platform.shareText(Sharing.message(share.title, token, serverUrl, Sharing.scope(share.kind, share.itemId).first))
                            },
                            content = Labels.shareSendLabel,
                        )
                        TextButton(onClick = { clipboard.setText(AnnotatedString(token)) }, content = Labels.shareCopyLabel)
                        // Disabling goes through launch, so busy and error show as they do for
                        // other actions.
                        TextButton(onClick = { launch { revokeAndReport(sync, share, error, busy) } }, content = Labels.disableLabel)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    /**
     * Only a cancel button is offered. Each action closes the menu before running, so an action
     * that opens another dialog leaves only that dialog on screen.
     */
    menu?.let { (name, actions) ->
        AlertDialog(
            onDismissRequest = { menu = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { menu = null }, content = Labels.dialogCancelLabel) },
            title = { Text(name, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    actions.forEach { a ->
                        TextButton(onClick = { menu = null; a.onClick() }) {
                            Text(a.label, color = if (a.danger) Duo.redDark else Duo.text, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * pendingRename is cleared before launching, and r is passed with the three field states so
     * the save uses what was typed. A unit may keep a blank title, because its number still names
     * it; the other kinds need a non-blank title.
     */
    pendingRename?.let { r ->
        AlertDialog(
            onDismissRequest = { pendingRename = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRename = null
                        launch { renameAndReport(sync, r, title, number, unitLabel, error, busy) }
                    },
                    enabled = title.value.isNotBlank() || r.kind == "unit",
                    content = Labels.editSaveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { pendingRename = null }, content = Labels.editCancelLabel) },
            title = { Text("Renommer", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title.value, { title.value = it }, label = { Text("Titre") }, singleLine = true)
                    // Number field for units only, with a numeric keyboard; the value is still
                    // held as text here.
                    if (r.kind == "unit") {
                        OutlinedTextField(
                            number.value, { number.value = it }, label = Labels.numberFieldLabel, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    // Part-name field for subjects only; this name is shown before each unit
                    // number.
                    if (r.kind == "subject") {
                        OutlinedTextField(unitLabel.value, { unitLabel.value = it }, label = Labels.partNameFieldLabel, singleLine = true)
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * Sets busy and clears error itself, as launch does, then runs the stored action through
     * manageScreenRunPending.
     */
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        busy.value = true
                        error.value = null
                        scope.launch { manageScreenRunPending(p, error, busy) }
                    },
                    content = Labels.deleteConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = Labels.deleteCancelLabel) },
            title = { Text(p.title, fontWeight = FontWeight.ExtraBold) },
            text = { Text(p.message) },
            containerColor = Color.White,
        )
    }

    moveFor?.let { s ->
        AlertDialog(
            onDismissRequest = { moveFor = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moveFor = null }, content = Labels.dialogCancelLabel) },
            title = { Text("Déplacer ${s.name} vers…", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    Text("Si la classe a déjà cette matière, les deux sont fusionnées.", color = Duo.textLight, fontSize = 13.sp)
                    // Every other class is a target, ordered by SchoolYearPositionComparator; the
                    // hint covers the case of none.
                    val targets = Catalog.years.filter { it.id != s.yearId }.sortedWith(SchoolYearPositionComparator)
                    if (targets.isEmpty()) Text("Aucune autre classe : créez-la dans Années scolaires.", color = Duo.textLight)
                    targets.forEach { y ->
                        TextButton(onClick = { moveFor = null; launch { moveOrMergeSubject(sync, s, y, error, busy) } }) {
                            Text("🏫 ${y.label}", color = Duo.blueDark)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    copyFor?.let { s ->
        val copy = remember(s) { mutableStateOf(true) }
        var target by remember(s) { mutableStateOf<SchoolYear?>(null) }
        // Confirm stays disabled until a class is picked, and the early return covers a null
        // target anyway. The checkbox state goes to copyOrSetYearAndReport as is.
        AlertDialog(
            onDismissRequest = { copyFor = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        copyFor = null
                        val to = target ?: return@TextButton
                        launch { copyOrSetYearAndReport(sync, s.id, to.id, copy, error, busy) }
                    },
                    enabled = target != null,
                    content = Labels.copyConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { copyFor = null }, content = Labels.copyCancelLabel) },
            title = { Text("Copier ${s.name} vers…", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Archived classes are offered here as well, unlike in ImportDialog.
                        Catalog.years.filter { it.id != s.yearId }.sortedWith(SchoolYearPositionComparator).forEach { y ->
                            ChoiceChip("🏫 ${y.label}", target?.id == y.id) { target = y }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(copy.value, { copy.value = it })
                        Text("Garder aussi la matière dans sa classe", color = Duo.text, fontSize = 14.sp)
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * These dialogs keep their own state and close by resetting the variable that opened them.
     */
    shareTarget?.let { ShareDialog(it, onDismiss = { shareTarget = null }) }

    if (importOpen) ImportDialog(onDismiss = { importOpen = false })

    flaggedLesson?.let { FlaggedExercisesDialog(it, onDismiss = { flaggedLesson = null }) }

    photosFor?.let { l ->
        AlertDialog(
            onDismissRequest = { photosFor = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { photosFor = null }, content = Labels.dialogCancelLabel) },
            title = { Text("🖼️ ${l.title}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    // Pages from every scan of the lesson are numbered from 1. Tapping one closes
                    // this list and asks to confirm deleting that page.
                    Catalog.scansForLessons(listOf(l.id)).flatMap { it.pages }.forEachIndexed { i, page ->
                        TextButton(onClick = {
                            photosFor = null
                            pendingDelete = PendingDelete("Supprimer la photo ${i + 1} ?", "La photo ne sera plus gardée avec la leçon.") {
                                deleteScanPageAndReport(sync, page, error)
                            }
                        }) { Text("🗑️ Photo ${i + 1}", color = Duo.redDark) }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * Message dialog for notice, closed by OK or by tapping outside.
     */
    notice.value?.let { text ->
        AlertDialog(
            onDismissRequest = { notice.value = null },
            confirmButton = { TextButton(onClick = { notice.value = null }, content = Labels.okLabel) },
            text = { Text(text) },
            containerColor = Color.White,
        )
    }
}

/** Partage de [target] par code : le code créé (avec ou sans photos), à envoyer ou copier. */
@Composable
internal fun ShareDialog(target: ShareTarget, onDismiss: () -> Unit) {
    val sync = LocalSync.current
    val platform = LocalPlatform.current
    val serverUrl = LocalSettings.current.config.supabaseUrl
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Chosen before the code is created; the checkbox is hidden once a code exists.
    val includePhotos = remember { mutableStateOf(false) }
    // The created code, empty until one exists; error likewise uses an empty string for no error.
    val token = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    // Remembered per target; only the first part of Sharing.scope is shown and sent.
    val scopeText = remember(target) { Sharing.scope(target.kind, target.id).first }
    // The shareable token, empty while no code exists; it decides which buttons and texts are
    // shown.
    val full = if (token.value.isEmpty()) "" else Sharing.token(serverUrl, token.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (full.isEmpty()) {
                // creating is set before the launch and disables this button.
                TextButton(
                    onClick = {
                        creating.value = true
                        error.value = ""
                        scope.launch { createShareCode(sync, target, includePhotos, token, error, creating) }
                    },
                    enabled = !creating.value,
                ) { Text("Créer le code", fontWeight = FontWeight.Bold) }
            } else {
                Row {
                    TextButton(
                        onClick = { platform.shareText(Sharing.message(target.title, full, serverUrl, scopeText)) },
                        content = Labels.shareDialogSendLabel,
                    )
                    TextButton(onClick = { clipboard.setText(AnnotatedString(full)) }, content = Labels.shareDialogCopyLabel)
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.shareDialogCloseLabel) },
        title = { Text("🔗 Partager", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(scopeText, color = Duo.text)
                if (full.isEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(includePhotos.value, { includePhotos.value = it })
                        Text("Avec les photos des leçons", color = Duo.text, fontSize = 14.sp)
                    }
                } else {
                    Text("Code de partage :", color = Duo.textLight, fontSize = 13.sp)
                    Text(full, color = Duo.text, fontWeight = FontWeight.ExtraBold)
                }
                if (error.value.isNotEmpty()) Text("⚠️ ${error.value}", color = Duo.redDark, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = Color.White,
    )
}

/** Import d'un cours partagé : le code lu, son contenu, la classe où le ranger. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ImportDialog(onDismiss: () -> Unit) {
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf("") }
    val pkg = remember { mutableStateOf<SharedPackage?>(null) }
    // Starts on the active class, or on an empty id when there is none.
    var yearId by remember { mutableStateOf(Catalog.activeYearId ?: "") }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    // The package once the code has been read; the dialog moves from code entry to class choice,
    // then to done.
    val read = pkg.value
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // After import only a close button remains, and the cancel button is hidden.
                done.value -> TextButton(onClick = onDismiss, content = Labels.confirmCloseLabel)
                // Reading needs a non-blank code and no work in progress.
                read == null -> TextButton(
                    onClick = {
                        working.value = true
                        error.value = ""
                        scope.launch { importDialogFetch(sync, token, pkg, error, working) }
                    },
                    enabled = token.value.isNotBlank() && !working.value,
                ) { Text("Lire le code", fontWeight = FontWeight.Bold) }
                else -> TextButton(
                    onClick = {
                        working.value = true
                        error.value = ""
                        scope.launch { importDialogImport(sync, read, yearId, done, error, working) }
                    },
                    enabled = !working.value,
                ) { Text("Importer", fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = { if (!done.value) TextButton(onClick = onDismiss, content = Labels.importCancelLabel) },
        title = Labels.importTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    // The count comes from the package, or 0 when none is held.
                    done.value -> Text("✅ Cours importé : ${read?.lessonCount ?: 0} leçon(s).", color = Duo.greenDark, fontWeight = FontWeight.Bold)
                    read == null -> OutlinedTextField(token.value, { token.value = it }, label = Labels.shareCodeFieldLabel)
                    else -> {
                        // Names every course in the package by emoji and name, followed by its
                        // lesson count.
                        Text(
                            "${read.allCourses.joinToString { "${it.subject.emoji} ${it.subject.name}" }} · ${read.lessonCount} leçon(s)",
                            color = Duo.text, fontWeight = FontWeight.Bold,
                        )
                        // Archived classes are left out; when none remain, no chips are shown and
                        // yearId keeps its starting value.
                        val years = Catalog.years.filter { !it.archived }.sortedWith(SchoolYearPositionComparator)
                        if (years.isNotEmpty()) {
                            Text("Dans la classe :", color = Duo.textLight, fontSize = 13.sp)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                years.forEach { y -> ChoiceChip("🏫 ${y.label}", y.id == yearId) { yearId = y.id } }
                            }
                        }
                    }
                }
                if (error.value.isNotEmpty()) Text("⚠️ ${error.value}", color = Duo.redDark, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = Color.White,
    )
}

/** Une ligne de l'arbre : [open] null pour une leçon (rien à déplier) ; un appui sur le nom ouvre son menu. */
@Composable
private fun NodeRow(depth: Int, title: String, subtitle: String?, open: Boolean?, onToggle: (() -> Unit)?, onMenu: () -> Unit) {
    // The indent grows by 14 dp per level, so a lesson at depth 3 starts 42 dp in.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = (depth * 14).dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(2.dp, Duo.gray, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow toggles expansion while the title area opens the menu; the two are separate
        // tap targets.
        if (open != null && onToggle != null) {
            Text(if (open) "▾" else "▸", color = Duo.grayDark, fontSize = 18.sp, modifier = Modifier.clickable(onClick = onToggle).padding(end = 8.dp))
        }
        Column(Modifier.weight(1f).clickable(onClick = onMenu)) {
            // Only subjects, at depth 0, are extra bold.
            Text(title, color = Duo.text, fontWeight = if (depth == 0) FontWeight.ExtraBold else FontWeight.Bold)
            subtitle?.let { Text(it, color = Duo.textLight, fontSize = 12.sp) }
        }
    }
}
