/*
 * Manages school years for a family. It lists each child with the class Catalog.currentYearId
 * gives them, then the active classes with their children and courses, then the archived ones.
 * Each dialog is driven by one nullable or boolean state (edit, deleteFor, copyInto, classEdit,
 * newYear, shareTarget) and closes by resetting that state before its work starts. Saves go
 * through the local run helper on the composition's coroutine scope and report back through the
 * shared busy and error states shown at the top of the list. Catalog and family are read afresh on
 * every recomposition.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.ChoiceChip
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import fr.renvafen.revisions.ui.screens.ComposableSingletonsYearsScreen as Labels
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/** Une classe du plan de la nouvelle année : la classe à créer, et la classe dont elle reprend les cours (son id). */
internal class PlannedClass(val year: SchoolYear, val copyFrom: String?)

/**
 * Années scolaires : la classe de chaque enfant, les classes (modifier, partager, copier des cours, archiver,
 * supprimer), le passage à une nouvelle année et les classes archivées.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YearsScreen(onClose: () -> Unit) {
    /**
     * family supplies the children used by the cards and by every dialog, and sync is handed to
     * every save below.
     */
    val family = LocalFamily.current
    val sync = LocalSync.current
    /**
     * This is the clock's day count, used only to work out the name of the school year under way.
     */
    val today = LocalPlatform.current.clock.todayEpochDay()
    val scope = rememberCoroutineScope()
    /**
     * error and busy are held as State objects rather than delegated vars, which lets the copy
     * dialog pass them as they are to copySubjectsToYear.
     */
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    /**
     * Each of these states opens one dialog while it is non-null or true, and the dialog closes by
     * setting it back.
     */
    var edit by remember { mutableStateOf<SchoolYear?>(null) }
    var deleteFor by remember { mutableStateOf<SchoolYear?>(null) }
    var copyInto by remember { mutableStateOf<SchoolYear?>(null) }
    var classEdit by remember { mutableStateOf<ClassEdit?>(null) }
    var newYear by remember { mutableStateOf(false) }
    var shareTarget by remember { mutableStateOf<ShareTarget?>(null) }

    /**
     * Marks busy and clears the previous error before launching. Any Exception becomes the error
     * text, with a default message when it has none, and finally always drops busy. The scope
     * belongs to this composition, so leaving the screen cancels a save still running.
     */
    fun run(action: suspend () -> Unit) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                action()
            } catch (e: Exception) {
                error.value = e.message ?: "Opération impossible."
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * This order decides both lists and which class counts as first in active, which becomes the
     * default name for new classes and the start point for a new school year.
     */
    val years = Catalog.years.sortedWith(SchoolYearPositionComparator)
    val active = years.filter { !it.archived }
    val archived = years.filter { it.archived }
    /**
     * This is one past the highest position over all years, archived ones included, or 0 when
     * there are none (-1 + 1).
     */
    val nextPosition = (years.maxOfOrNull { it.position } ?: -1) + 1
    // The school year under way: from August on, the one starting this calendar year.
    val date = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { timeInMillis = today * DAY_MS }
    /**
     * The day count times DAY_MS sets the UTC calendar above. A day in March 2026 gives
     * nameFor(2025), and one in September 2026 gives nameFor(2026).
     */
    val thisYearName = SchoolYear.nameFor(date.get(Calendar.YEAR) - if (date.get(Calendar.MONTH) >= Calendar.AUGUST) 0 else 1)

    Column(Modifier.fillMaxSize()) {
        BackHeader("🎒  Années scolaires", onClose)
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows the last failure from run or from the copy until the next action clears it.
            error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
            // Only the two DuoButtons below read busy to disable themselves.
            if (busy.value) Text("🔄 Enregistrement…", color = Duo.textLight)

            SectionTitle("🧒 Enfants")
            // A child's current class is looked up among all years, archived ones too. A child
            // without one shows the warning in orange.
            family.children.forEach { child ->
                val current = Catalog.currentYearId(child.id)?.let { id -> years.firstOrNull { it.id == id } }
                ClassCard(Modifier.clickable {
                    // The year name proposed is the current class's name, else the first active
                    // class's name, else the name of the school year under way.
                    classEdit = ClassEdit(current?.name ?: active.firstOrNull()?.name ?: thisYearName, child.id)
                }) {
                    Text("${child.emoji} ${child.name}", color = Duo.text, fontWeight = FontWeight.ExtraBold)
                    Text(
                        current?.let { "Classe : ${it.label}" } ?: "⚠️ Aucune classe",
                        color = if (current == null) Duo.orange else Duo.textLight,
                        fontSize = 13.sp,
                    )
                }
            }

            SectionTitle("🎓 Classes", Modifier.padding(top = 12.dp))
            if (active.isEmpty()) Text("Aucune classe pour l'instant.", color = Duo.textLight)
            active.forEach { y ->
                val kids = family.children.filter { it.id in y.childIds }
                // A card lists the children whose id is in childIds and the subjects whose yearId
                // matches, sorted by SubjectAlphaComparator.
                val courses = Catalog.allSubjects.filter { it.yearId == y.id }.sortedWith(SubjectAlphaComparator<Subject>())
                ClassCard {
                    Text(y.label, color = Duo.text, fontWeight = FontWeight.ExtraBold)
                    Text(
                        if (kids.isEmpty()) "Aucun enfant" else kids.joinToString { "${it.emoji} ${it.name}" },
                        color = Duo.textLight, fontSize = 13.sp,
                    )
                    Text(
                        if (courses.isEmpty()) "Aucun cours" else "Cours : " + courses.joinToString { "${it.emoji} ${it.name}" },
                        color = Duo.textLight, fontSize = 13.sp,
                    )
                    FlowRow {
                        TextButton(onClick = { edit = y }, content = Labels.`lambda$1578184734`)
                        TextButton(onClick = { shareTarget = ShareTarget("year", y.id, y.label) }, content = Labels.`lambda$2058742457`)
                        TextButton(onClick = { copyInto = y }) { Text("📋 Copier des cours", color = Duo.blue) }
                        // Archiving goes straight to run, with no confirmation step.
                        TextButton(onClick = { run { setClassesArchived(listOf(y), sync, true) } }) { Text("🗄️ Archiver", color = Duo.blue) }
                        // This only opens the confirmation dialog. What that dialog offers depends
                        // on the class's courses and children.
                        TextButton(onClick = { deleteFor = y }, content = Labels.`lambda$-309577890`)
                    }
                }
            }
            // The draft gets a new id, so it is not in Catalog.years, and that is how the edit
            // dialog knows it is a creation.
            DuoButton(
                text = "＋  Nouvelle classe",
                onClick = { edit = SchoolYear(Catalog.newYearId(), active.firstOrNull()?.name ?: thisYearName, position = nextPosition) },
                color = Color.White,
                shadowColor = Duo.gray,
                textColor = Duo.blue,
                borderColor = Duo.gray,
                enabled = !busy.value,
            )
            // A new school year is offered only while at least one active class exists.
            if (active.isNotEmpty()) {
                DuoButton(
                    text = "🎉  Nouvelle année scolaire",
                    onClick = { newYear = true },
                    color = Duo.blue,
                    shadowColor = Duo.blueDark,
                    enabled = !busy.value,
                )
            }

            if (archived.isNotEmpty()) {
                SectionTitle("🗄️ Classes archivées", Modifier.padding(top = 12.dp))
                archived.forEach { y ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(y.label, color = Duo.textLight, modifier = Modifier.weight(1f))
                        // Unarchiving uses the same helper with false, again without confirmation.
                        TextButton(onClick = { run { setClassesArchived(listOf(y), sync, false) } }) {
                            Text("Désarchiver", color = Duo.blue)
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    edit?.let { y ->
        val isNew = Catalog.years.none { it.id == y.id }
        // The fields are remembered with y as the key, so opening the dialog for another class
        // starts from that class's values instead of the last edits.
        var name by remember(y) { mutableStateOf(y.name) }
        var grade by remember(y) { mutableStateOf(y.grade) }
        var kids by remember(y) { mutableStateOf(y.childIds) }
        // Saving trims the name and the grade and keeps every other field of y through copy. The
        // save button stays disabled while the name is blank.
        AlertDialog(
            onDismissRequest = { edit = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        edit = null
                        run { sync.saveYear(y.copy(name = name.trim(), grade = grade.trim(), childIds = kids)) }
                    },
                    enabled = name.isNotBlank(),
                    content = if (isNew) Labels.`lambda$-1038045034` else Labels.`lambda$457979862`,
                )
            },
            dismissButton = {
                TextButton(onClick = { edit = null }, content = if (isNew) Labels.`lambda$-176211432` else Labels.`lambda$-248616744`)
            },
            title = { Text(if (isNew) "Nouvelle classe" else "Modifier ${y.label}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Année (ex. 2026-2027)") }, singleLine = true)
                    OutlinedTextField(grade, { grade = it }, label = { Text("Classe (ex. 3e primaire)") }, singleLine = true)
                    Text("Enfants de la classe", color = Duo.text, fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        family.children.forEach { c ->
                            ChoiceChip(c.name, c.id in kids) { kids = if (c.id in kids) kids - c.id else kids + c.id }
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * Three cases, checked in this order: the class has courses, it has children, or neither. The
     * buttons, their labels and the text all follow the same when.
     */
    deleteFor?.let { y ->
        val courses = Catalog.allSubjects.filter { it.yearId == y.id }
        val kids = family.children.filter { it.id in y.childIds }
        // This is the target class for the courses. Confirm stays disabled until one is chosen, so
        // the return below is reached only as a null check.
        var moveTo by remember(y) { mutableStateOf<SchoolYear?>(null) }
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            confirmButton = {
                when {
                    courses.isNotEmpty() -> Row {
                        TextButton(
                            onClick = {
                                deleteFor = null
                                val to = moveTo ?: return@TextButton
                                run {
                                    // The courses are moved before the class is deleted, inside
                                    // one run. If the move throws, the deletion is never reached
                                    // and the error is shown.
                                    moveSubjectsToYear(courses, sync, to)
                                    deleteClassYear(sync, y)
                                }
                            },
                            enabled = moveTo != null,
                            content = Labels.`lambda$-1493310627`,
                        )
                        // The second button goes through forceDeleteClassYear, which the dialog
                        // text presents as deleting the courses along with the class.
                        TextButton(onClick = { deleteFor = null; run { forceDeleteClassYear(sync, y) } }, content = Labels.`lambda$-873297324`)
                    }
                    kids.isNotEmpty() ->
                        TextButton(onClick = { deleteFor = null; run { deleteClassYear(sync, y) } }, content = Labels.`lambda$856028661`)
                    else ->
                        TextButton(onClick = { deleteFor = null; run { deleteClassYear(sync, y) } }, content = Labels.`lambda$-1788801836`)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteFor = null },
                    content = when {
                        courses.isNotEmpty() -> Labels.`lambda$-794108138`
                        kids.isNotEmpty() -> Labels.`lambda$-868579661`
                        else -> Labels.`lambda$781557138`
                    },
                )
            },
            title = { Text("Supprimer ${y.label} ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                when {
                    courses.isNotEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Ses cours (${courses.joinToString { it.name }}) peuvent passer dans une autre classe, ou être supprimés avec elle.")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only other active classes are offered as targets, so archived
                            // classes cannot receive the courses.
                            active.filter { it.id != y.id }.forEach { other ->
                                ChoiceChip("🏫 ${other.label}", moveTo?.id == other.id) { moveTo = other }
                            }
                        }
                    }
                    kids.isNotEmpty() -> Text("${kids.joinToString { it.name }} n'aura plus cette classe.")
                    else -> Labels.`lambda$690525004`()
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * The selection is remembered with y as the key, so each class opens with nothing ticked.
     */
    copyInto?.let { y ->
        var ids by remember(y) { mutableStateOf(emptyList<String>()) }
        // Copying does not use run. It sets busy and error by hand and hands both states, with the
        // chosen subject ids, to copySubjectsToYear.
        AlertDialog(
            onDismissRequest = { copyInto = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        copyInto = null
                        busy.value = true
                        error.value = null
                        scope.launch { copySubjectsToYear(sync, y, ids, error, busy) }
                    },
                    enabled = ids.isNotEmpty(),
                ) { Text("Copier", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { copyInto = null }) { Text("Annuler") } },
            title = { Text("Copier des cours dans ${y.label}", fontWeight = FontWeight.ExtraBold) },
            text = {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only subjects whose yearId differs from the target are offered, sorted like
                    // the cards.
                    Catalog.allSubjects.filter { it.yearId != y.id }.sortedWith(SubjectAlphaComparator<Subject>()).forEach { s ->
                        ChoiceChip("${s.emoji} ${s.name}", s.id in ids) { ids = if (s.id in ids) ids - s.id else ids + s.id }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    classEdit?.let { e ->
        val child = family.children.firstOrNull { it.id == e.childId }
        // The class looked up is the one with this year name that already lists the child, if any.
        val current = Catalog.years.firstOrNull { it.name == e.yearName && e.childId in it.childIds }
        // The grade starts from that class. other holds a typed grade which, when not blank, wins
        // over the chips on save through other.trim().ifBlank { grade }.
        var grade by remember(e) { mutableStateOf(current?.grade ?: "") }
        var other by remember(e) { mutableStateOf("") }
        var shareWith by remember(e) { mutableStateOf<String?>(null) }
        var keepCourses by remember(e) { mutableStateOf(true) }
        // Brothers and sisters already in a class of this year, whose class the child can join.
        val siblings = family.children.filter { c -> c.id != e.childId && Catalog.years.any { it.name == e.yearName && c.id in it.childIds } }
        AlertDialog(
            onDismissRequest = { classEdit = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        classEdit = null
                        run { assignChildClass(sync, e.childId, e, other.trim().ifBlank { grade }, keepCourses, shareWith ?: "") }
                    },
                    enabled = other.isNotBlank() || grade.isNotBlank(),
                    content = Labels.`lambda$-1969312575`,
                )
            },
            dismissButton = { TextButton(onClick = { classEdit = null }, content = Labels.`lambda$-1363537793`) },
            title = { Text("Classe de ${child?.name ?: ""} · ${e.yearName}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Picking a chip clears the typed grade, and a chip shows as selected only
                        // while nothing is typed, so the two never look chosen at the same time.
                        SchoolYear.gradeSuggestions.forEach { g -> ChoiceChip(g, g == grade && other.isBlank()) { grade = g; other = "" } }
                    }
                    OutlinedTextField(other, { other = it }, label = Labels.`lambda$1144774282`, singleLine = true)
                    if (siblings.isNotEmpty()) {
                        Text("Dans la même classe que", color = Duo.text, fontWeight = FontWeight.Bold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ChoiceChip("Personne", shareWith == null) { shareWith = null }
                            siblings.forEach { s -> ChoiceChip("${s.emoji} ${s.name}", shareWith == s.id) { shareWith = s.id } }
                        }
                    }
                    // The checkbox appears only when the child shares the current class with at
                    // least one other child. Otherwise keepCourses stays true.
                    if (current != null && current.childIds.size > 1) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(keepCourses, { keepCourses = it })
                            Text("Garder les cours de sa classe", color = Duo.text, fontSize = 14.sp)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * The values remembered in this block have no key. They are rebuilt on each opening because
     * the whole block leaves the composition once newYear turns false.
     */
    if (newYear) {
        val children = family.children
        val last = active.firstOrNull()
        // The default name is the year after the first active class's start: if startOf gives
        // 2025, the name is nameFor(2026). With no active class, or no start found, it falls back
        // to the school year under way.
        var name by remember { mutableStateOf(last?.name?.let(SchoolYear::startOf)?.let { SchoolYear.nameFor(it + 1) } ?: thisYearName) }
        // A child starts out joining only if they have a current class. Their grade is the one
        // nextGrade gives for that class, or empty otherwise.
        var plans by remember {
            mutableStateOf(children.associate { c ->
                val current = Catalog.currentYearId(c.id)?.let { id -> years.firstOrNull { it.id == id } }
                c.id to ChildPlan(current?.grade?.let(SchoolYear::nextGrade) ?: "", repeats = false, joins = current != null)
            })
        }
        // copyFrom applies alike to every planned class. The « Aucune classe » chip leaves it
        // null.
        var copyFrom by remember { mutableStateOf<String?>(null) }
        // When ticked, only active classes that are the current class of at least one joining
        // child are archived. Saving needs a non-blank name and at least one joining child.
        var archiveOld by remember { mutableStateOf(true) }
        // On confirm, joining children are grouped by a key. A child whose shareWith names another
        // joining child takes that child's grade, and otherwise keeps their own. Example: A (grade
        // CE2) sharing with B (grade CM1), both joining, gives one CM1 class for both. If B does
        // not join, A gets a CE2 class. Only one step is followed, so a chain of shares is not
        // traced. Each group becomes a PlannedClass with a new id and position nextPosition + i.
        AlertDialog(
            onDismissRequest = { newYear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        newYear = false
                        val joining = children.filter { plans[it.id]?.joins == true }
                        // A child who shares a brother's or sister's plan joins the same class; the others go by grade.
                        fun key(id: String): String = plans.getValue(id).let { p ->
                            p.shareWith?.takeIf { plans[it]?.joins == true }?.let { plans.getValue(it).grade } ?: p.grade
                        }
                        val classes = joining.groupBy { key(it.id) }.entries.mapIndexed { i, (grade, kids) ->
                            PlannedClass(SchoolYear(Catalog.newYearId(), name.trim(), grade, kids.map { it.id }, position = nextPosition + i), copyFrom)
                        }
                        val archive = if (!archiveOld) emptyList() else
                            active.filter { y -> joining.any { Catalog.currentYearId(it.id) == y.id } }
                        run { saveNewYearPlan(NewYearPlan(classes, archive), sync) }
                    },
                    enabled = name.isNotBlank() && plans.values.any { it.joins },
                    content = Labels.`lambda$-1038045034`,
                )
            },
            dismissButton = { TextButton(onClick = { newYear = false }, content = Labels.`lambda$-176211432`) },
            title = Labels.`lambda$153509469`,
            text = {
                ScrollColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Année") }, singleLine = true)
                    children.forEach { c ->
                        val plan = plans.getValue(c.id)
                        val current = Catalog.currentYearId(c.id)?.let { id -> years.firstOrNull { it.id == id } }
                        // Replaces this child's entry in the map, which recomposes the dialog with
                        // the new choice.
                        fun change(p: ChildPlan) { plans = plans + (c.id to p) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(plan.joins, { change(plan.copy(joins = it)) })
                            Text("${c.emoji} ${c.name}", color = Duo.text, fontWeight = FontWeight.ExtraBold)
                        }
                        if (plan.joins) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The next-grade and repeat chips appear only when the current
                                // class has a non-blank grade. On this screen, repeats only
                                // decides which chip shows as selected.
                                current?.grade?.takeIf { it.isNotBlank() }?.let { g ->
                                    val next = SchoolYear.nextGrade(g)
                                    ChoiceChip(next, !plan.repeats && plan.grade == next) { change(plan.copy(grade = next, repeats = false)) }
                                    ChoiceChip("Redouble ($g)", plan.repeats) { change(plan.copy(grade = g, repeats = true)) }
                                }
                                children.filter { it.id != c.id }.forEach { s ->
                                    ChoiceChip("Avec ${s.name}", plan.shareWith == s.id) {
                                        // Tapping the chosen sibling again clears shareWith. On
                                        // save, the choice counts only if that sibling also joins.
                                        change(plan.copy(shareWith = if (plan.shareWith == s.id) null else s.id))
                                    }
                                }
                            }
                            // Typing clears repeats, so the next-grade chip shows as selected
                            // again only when the text equals that grade.
                            OutlinedTextField(plan.grade, { change(plan.copy(grade = it, repeats = false)) }, label = { Text("Classe de ${c.name}") }, singleLine = true)
                        }
                    }
                    Text("Reprendre les cours de", color = Duo.text, fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        ChoiceChip("Aucune classe", copyFrom == null) { copyFrom = null }
                        active.forEach { y -> ChoiceChip("🏫 ${y.label}", copyFrom == y.id) { copyFrom = y.id } }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(archiveOld, { archiveOld = it })
                        Text("Archiver les classes actuelles", color = Duo.text, fontSize = 14.sp)
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    /**
     * Closing ShareDialog clears shareTarget.
     */
    shareTarget?.let { ShareDialog(it, onDismiss = { shareTarget = null }) }
}

/** Carte blanche bordée. */
@Composable
private fun ClassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes after clip, background and border but before padding. A
    // clickable passed in therefore covers the whole rounded card, padding included.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .then(modifier)
            .padding(12.dp),
    ) { content() }
}
