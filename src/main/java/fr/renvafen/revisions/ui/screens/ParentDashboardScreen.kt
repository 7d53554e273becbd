/*
 * Builds the parents' dashboard for the child being followed, reading progress from the repository
 * and the family, sync and platform locals, then drawing each section unless its key is in the
 * current parent's hidden set. Taps on cards and buttons either call the navigation callbacks
 * passed in or set one of the remembered state variables, and each non-null or true state opens
 * its dialog below the scrolling column. Changes to the child's progress go through
 * changeProgress, so each edit is saved and then pushed. Assignment edits run as coroutines in the
 * screen's scope.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Grades
import fr.renvafen.revisions.data.LessonRef
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.data.formatOn20
import fr.renvafen.revisions.data.formatPercent
import fr.renvafen.revisions.model.summary
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.DuoProgressBar
import fr.renvafen.revisions.ui.components.LevelSelector
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import kotlinx.coroutines.launch

/** Ce que fixe le dialogue d'échéance : la prochaine leçon, une révision demandée, ou sa reprise. */
private sealed interface Deadline {
    /**
     * Carries only the lesson id, because the deadline chosen for it is passed to setNextLessonDue
     * along with that id.
     */
    class NextLesson(val lessonId: String) : Deadline
    /**
     * Offered only for an assignment that is not done yet; choosing a day for it goes to
     * saveDayAssignment.
     */
    class Due(val assignment: Assignment) : Deadline
    /**
     * Offered only for a done assignment; choosing a day for it goes to reopenAssignmentAction,
     * and the dialog title changes to ask when it should be redone.
     */
    class Redo(val assignment: Assignment) : Deadline
}

/**
 * Accueil de l'espace parents : l'enfant suivi, sa note, sa prochaine leçon, ses points à revoir,
 * les exercices signalés, les révisions demandées et prévues, puis les outils des parents.
 * Chaque section s'affiche sauf si ce parent l'a masquée (Réglages → Mon tableau de bord).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParentDashboardScreen(
    repository: ProgressRepository,
    onScan: () -> Unit,
    onManage: () -> Unit,
    onAddExam: () -> Unit,
    onViewExams: (String) -> Unit,
    onSettings: () -> Unit,
    onReportCard: () -> Unit,
    onAllExams: () -> Unit,
    onFamily: () -> Unit,
    onSecurity: () -> Unit,
    onYears: () -> Unit,
    onDailyReview: () -> Unit,
    onLesson: (String) -> Unit,
    onAddAssignment: () -> Unit,
    onEditAssignment: (String) -> Unit,
    onAssignment: (String) -> Unit,
    onHistory: () -> Unit,
    onChangeChild: () -> Unit,
    onExplore: (String) -> Unit,
) {
    val family = LocalFamily.current
    val sync = LocalSync.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Supplies the fixed content slots (button labels, dialog titles, empty confirm slots) that
    // are passed below as `content =`, `title =` or `confirmButton =` instead of inline lambdas.
    val labels = `ComposableSingletons$ParentDashboardKt`
    // Today as a day number; the forecast, the deadline choices (today + offset) and the exam
    // countdowns are all computed from this one value.
    val today = platform.clock.todayEpochDay()
    val progress = repository.progress
    val lessons = Catalog.allLessons
    // With no current parent the set is empty, so every section is shown.
    val hidden = family.currentParent?.hiddenSections.orEmpty()

    // A change of the child's progress is kept on this device, then sent to the server.
    fun changeProgress(change: () -> Unit) {
        // The change runs before the push, so the push sends the progress that already includes
        // it.
        change()
        sync.pushProgressAsync(repository.childId)
    }

    // Each of these remembered values drives one dialog at the end of the screen: a true flag or a
    // non-null value shows it, and resetting it to false or null closes it.
    var pickChild by remember { mutableStateOf(false) }
    var orderOpen by remember { mutableStateOf(false) }
    // Null means the deadline dialog is closed; otherwise it holds what the picked day applies to.
    var deadline by remember { mutableStateOf<Deadline?>(null) }
    var lessonFor by remember { mutableStateOf<LessonRef?>(null) }
    var resetFor by remember { mutableStateOf<LessonRef?>(null) }
    var weakFor by remember { mutableStateOf<LessonRef?>(null) }
    var historyOpen by remember { mutableStateOf(false) }
    // Holds the id of the lesson whose flagged exercises are shown, not a LessonRef like the other
    // dialog states.
    var flaggedFor by remember { mutableStateOf<String?>(null) }

    // Erreurs depuis la dernière clôture, par leçon : clé d'exercice → réponse donnée.
    val weak = progress.sessions.flatMap { s -> s.items.map { s.atMillis to it } }
        .filter { (at, item) -> item.ok == false && at > (progress.weakClosedAt[item.key.substringBefore('#')] ?: 0L) }
        .groupBy({ it.second.key.substringBefore('#') }, { it.second })
        .mapNotNull { (lessonId, items) -> lessons.firstOrNull { it.lesson.id == lessonId }?.let { it to items.distinctBy { i -> i.key } } }

    // The header stays fixed at the top while everything else scrolls beneath it.
    Column(Modifier.fillMaxSize()) {
        // The back arrow calls onChangeChild, the same action as the "Quitter l'espace parents"
        // tile; the trailing button asks sync to refresh.
        BackHeader("👨‍👩‍👧  Espace parents", onChangeChild) {
            TextButton(onClick = { sync.refreshAsync() }, content = labels.refreshIconLabel)
        }
        // weight(1f) gives the scrolling part all the height left under the header.
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    family.currentChild?.let { "${it.emoji} ${it.name}" } ?: "Aucun enfant",
                    modifier = Modifier.weight(1f),
                    color = Duo.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The switch button only appears when there is a choice, that is, with two or more
                // children.
                if (family.children.size > 1) {
                    TextButton(onClick = { pickChild = true }, content = labels.switchLabel)
                }
            }

            if ("score" !in hidden) {
                GlobalScoreCard(progress, today, onOpen = onReportCard, childName = family.currentChildName)
            }

            if ("forecast" !in hidden) {
                SectionTitle("📚 Prochaine leçon")
                // A null result means no lesson is left to suggest, and the message replaces the
                // card and its buttons.
                val next = repository.nextLesson(lessons)
                if (next == null) {
                    Text("🎉 Toutes les leçons sont terminées.", color = Duo.textLight)
                } else {
                    DashboardCard(onClick = { lessonFor = next }) {
                        Text("${next.subject.emoji} ${next.lesson.title}", color = Duo.text, fontWeight = FontWeight.ExtraBold)
                        Text("${next.unit.title} · ${next.theme.name}", color = Duo.textLight, fontSize = 13.sp)
                        // The due line is drawn only when nextLessonDue returns a day.
                        repository.nextLessonDue(lessons)?.let {
                            Text("📅 Pour ${formatDay(it)}", color = Duo.blueDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    FlowRow {
                        TextButton(onClick = { orderOpen = true }, content = labels.changeLabel)
                        // Opens the shared deadline dialog targeted at this lesson's id; the day
                        // picked there is saved through changeProgress.
                        TextButton(onClick = { deadline = Deadline.NextLesson(next.lesson.id) }, content = labels.dueDateLabel)
                        // Skipping goes through changeProgress so the new state is both stored and
                        // pushed; the next recomposition then shows whatever nextLesson returns.
                        TextButton(onClick = { changeProgress { repository.skipLesson(next.lesson.id) } }, content = labels.skipLabel)
                        // Only a lesson chosen by a parent has an order to undo.
                        if (progress.nextLessonId != null) {
                            TextButton(onClick = { changeProgress { repository.chooseNextLesson(null) } }, content = labels.clearOrderLabel)
                        }
                    }
                }

                SectionTitle("🔁 Révisions prévues")
                // (leçon, nombre d'exercices, jour), du plus proche au plus lointain.
                val forecast = ReviewPlanner.reviewForecast(Catalog.subjects, progress, today).flatMap { (day, items) ->
                    items.groupBy { it.key.substringBefore('#') }.map { (lessonId, list) ->
                        Triple(lessons.firstOrNull { it.lesson.id == lessonId }?.lesson?.title ?: lessonId, list.size, day)
                    }
                }.sortedWith(ReviewForecastComparator())
                // The empty message is drawn alone, since forEach on an empty list then draws
                // nothing.
                if (forecast.isEmpty()) {
                    Text("Aucune révision prévue cette semaine.", color = Duo.textLight)
                }
                // daysUntilText is capitalised here because it begins the line; in the exams
                // section it comes after the date and is left as is. For a forecast entry (title
                // "Fractions", 3, a day two days away) the line reads the capitalised relative
                // day, then "· Fractions · 3 exercice(s)".
                forecast.forEach { (title, count, day) ->
                    Text("${ReviewPlanner.daysUntilText(day, today).replaceFirstChar { it.uppercase() }} · $title · $count exercice(s)", color = Duo.text, fontSize = 14.sp)
                }
            }

            // The weak list comes from the sessions' items whose ok is false and whose session
            // time is after the lesson's weakClosedAt entry (0 when absent). They are grouped by
            // the part of the key before '#', with lessons missing from the catalog dropped and
            // each exercise key kept once.
            if ("weak" !in hidden) {
                SectionTitle("🎯 Points à revoir")
                if (weak.isEmpty()) Text("Rien à revoir pour l'instant. 👍", color = Duo.textLight)
                weak.forEach { (ref, items) ->
                    DashboardCard(onClick = { weakFor = ref }) {
                        Text("${ref.subject.emoji} ${ref.lesson.title}", color = Duo.text, fontWeight = FontWeight.Bold)
                        // The count is of distinct exercise keys, not of wrong answers. Failing
                        // "L1#2" in two sessions and "L1#5" once shows 2 erreur(s).
                        Text("${items.size} erreur(s)", color = Duo.redDark, fontSize = 13.sp)
                    }
                }
                // Opens the list of lessons whose points were already closed, newest first.
                TextButton(onClick = { historyOpen = true }, content = labels.reviewHistoryButtonLabel)
            }

            if ("flags" !in hidden) {
                SectionTitle("🚩 Exercices signalés")
                // A lesson also appears when only its flagLog is non-empty, so a row can read "0
                // signalé(s)", since the count shown is flagged.size alone.
                val flagged = lessons.filter { it.lesson.flagged.isNotEmpty() || it.lesson.flagLog.isNotEmpty() }
                if (flagged.isEmpty()) Text("Aucun exercice signalé.", color = Duo.textLight)
                flagged.forEach { ref ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${ref.lesson.title} · ${ref.lesson.flagged.size} signalé(s)",
                            modifier = Modifier.weight(1f),
                            color = Duo.text,
                        )
                        // Only the lesson id is stored; FlaggedExercisesDialog is handed that id.
                        TextButton(onClick = { flaggedFor = ref.lesson.id }, content = labels.viewLabel)
                    }
                }
            }

            if ("assignments" !in hidden) {
                SectionTitle("📌 Révisions demandées")
                val requested = Catalog.assignments
                    .filter { it.childId == repository.childId && !it.isClosed }
                    .sortedBy { it.dueDay ?: Long.MAX_VALUE }
                // The list is limited to this child's open assignments and ordered by dueDay, with
                // a missing day sorted as Long.MAX_VALUE. Days 3 and 5 and an assignment without a
                // due day therefore show as 3, 5, then the one without a day.
                if (requested.isEmpty()) Text("Aucune révision demandée en cours.", color = Duo.textLight)
                requested.forEach { a ->
                    DashboardCard(onClick = { onAssignment(a.id) }) {
                        Text("📌 ${a.title}", color = Duo.text, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                // A done assignment shows its score even when it also has a due
                                // day, because this case is checked first; a missing correct or
                                // total prints as 0.
                                a.isDone -> "✅ Faite : ${a.correct ?: 0}/${a.total ?: 0}"
                                a.dueDay != null -> "📅 Pour ${formatDay(a.dueDay)}"
                                else -> "Sans échéance"
                            },
                            color = if (a.isDone) Duo.greenDark else Duo.textLight,
                            fontSize = 13.sp,
                        )
                    }
                    FlowRow {
                        TextButton(onClick = { onEditAssignment(a.id) }, content = labels.editLabel)
                        // A done assignment can be redone for a new day or closed; one not done
                        // yet can only get a due date. Edit and delete are offered in both cases.
                        if (a.isDone) {
                            TextButton(onClick = { deadline = Deadline.Redo(a) }, content = labels.redoLabel)
                            // The close, save, reopen and delete actions are launched in the
                            // screen's coroutine scope rather than called directly in the click
                            // handler.
                            TextButton(onClick = { scope.launch { closeAssignmentAction(sync, a) } }, content = labels.validateAndCloseLabel)
                        } else {
                            TextButton(onClick = { deadline = Deadline.Due(a) }, content = labels.dueDateLabel)
                        }
                        TextButton(onClick = { scope.launch { deleteAssignmentFromSection(sync, a) } }) {
                            Text("🗑️ Supprimer", color = Duo.redDark, fontSize = 13.sp)
                        }
                    }
                }
            }

            if ("exams" !in hidden) {
                SectionTitle("📅 Contrôles à venir")
                // Each upcoming exam card opens that exam through onViewExams with its id, like
                // the "À noter" cards below.
                val upcoming = ReviewPlanner.upcoming(Catalog.exams, today)
                if (upcoming.isEmpty()) Text("Aucun contrôle prévu.", color = Duo.textLight)
                upcoming.forEach { exam ->
                    DashboardCard(onClick = { onViewExams(exam.id) }) {
                        Text(exam.title, color = Duo.text, fontWeight = FontWeight.Bold)
                        Text("${formatDay(exam.day)} · ${ReviewPlanner.daysUntilText(exam.day, today)}", color = Duo.textLight, fontSize = 13.sp)
                    }
                }
            }

            if ("grades" !in hidden) {
                SectionTitle("📊 Notes")
                // Subjects with no average are dropped by mapNotNull before overall is computed; a
                // null overall shows "Pas encore de note."
                val average = Grades.overall(Catalog.subjects.mapNotNull { Grades.subjectAverage(it.id, Catalog.exams) })
                Text(
                    average?.let { "Moyenne : ${formatPercent(it)} · ${formatOn20(it)}" } ?: "Pas encore de note.",
                    color = Duo.text,
                )
                // Exams that still need a grade get a card of their own.
                Grades.toGrade(Catalog.exams, today).forEach { exam ->
                    DashboardCard(onClick = { onViewExams(exam.id) }) {
                        Text("✏️ À noter : ${exam.title}", color = Duo.orange, fontWeight = FontWeight.Bold)
                    }
                }
            }

            if ("progression" !in hidden) {
                SectionTitle("📈 Progression")
                Text("⭐ ${progress.xp} XP · 🔥 ${repository.currentStreak()} jour(s) de suite", color = Duo.text)
                Catalog.subjects.forEach { subject ->
                    val own = lessons.filter { it.subject.id == subject.id }
                    // For each subject the lessons are counted from the whole catalog list, so
                    // done/own.size is lessons completed out of that subject's lessons.
                    val done = own.count { repository.isCompleted(it.lesson.id) }
                    Text("${subject.emoji} ${subject.name} · $done/${own.size} leçon(s)", color = Duo.text, fontSize = 14.sp)
                    // A subject with no lessons gets 0f rather than dividing 0 by 0; 3 of 4
                    // lessons done gives 0.75.
                    DuoProgressBar(if (own.isEmpty()) 0f else done.toFloat() / own.size, Modifier.fillMaxWidth(), height = 10.dp)
                }
                Text("Niveau des exercices", color = Duo.textLight, fontSize = 13.sp)
                // Changing the level also goes through changeProgress, so it is pushed like any
                // other progress edit.
                LevelSelector(progress.level, { level -> changeProgress { repository.setLevel(level) } })
            }

            if ("activity" !in hidden) {
                SectionTitle("🕘 Activité récente")
                if (progress.sessions.isEmpty()) Text("Aucune séance pour l'instant.", color = Duo.textLight)
                // Only the first five sessions in the list's own order are shown.
                progress.sessions.take(5).forEach { s ->
                    val ref = s.lessonId?.let { id -> lessons.firstOrNull { it.lesson.id == id } }
                    // A session with no lessonId, or one whose lesson is not in the catalog, gives
                    // a null ref, and tapping its card then does nothing.
                    DashboardCard(onClick = { ref?.let { lessonFor = it } }) {
                        Text(s.title, color = Duo.text, fontWeight = FontWeight.Bold)
                        Text("${formatDay(s.day)} · ${s.score} %", color = Duo.textLight, fontSize = 13.sp)
                    }
                }
            }

            SectionTitle("🧰 Outils")
            // The thirteen tiles are cut into pairs with chunked(2), which makes six full rows and
            // a last row holding only the exit tile.
            listOf(
                Tile("📷", "Scanner un cours", "Photo → leçon et exercices", onScan),
                Tile("📚", "Gérer les cours", "Renommer, partager, supprimer", onManage),
                Tile("📝", "Ajouter un contrôle", "Date, leçons, rappels", onAddExam),
                Tile("📅", "Contrôles", "Tous les contrôles", onAllExams),
                Tile("📌", "Demander une révision", "Des leçons à revoir pour un jour", onAddAssignment),
                Tile("🔁", "Révision du jour", "La séance de l'enfant", onDailyReview),
                Tile("📊", "Bulletin", "Notes et moyennes", onReportCard),
                Tile("🕘", "Historique", "Séances et demandes", onHistory),
                Tile("🎒", "Années scolaires", "Classes et passage", onYears),
                Tile("👪", "Famille", "Enfants, parents, invitations", onFamily),
                Tile("🔐", "Sécurité", "Mot de passe, empreinte, code famille", onSecurity),
                Tile("⚙️", "Réglages", "Serveur, fonctionnalités, tableau de bord", onSettings),
                Tile("🚪", "Quitter l'espace parents", "Retour au choix du profil", onChangeChild, danger = true),
            ).chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tile takes weight(1f) and at least 110 dp of height, so both tiles of a
                    // row share the width equally.
                    row.forEach { tile ->
                        Pressable(
                            onClick = tile.onClick,
                            modifier = Modifier.weight(1f).heightIn(min = 110.dp),
                            color = if (tile.danger) Duo.redLight else Color.White,
                            borderColor = Duo.gray,
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The text column adds its own 12 dp padding inside the Pressable.
                            Column(Modifier.padding(12.dp)) {
                                Text(tile.emoji, fontSize = 26.sp)
                                Text(tile.title, color = if (tile.danger) Duo.redDark else Duo.text, fontWeight = FontWeight.ExtraBold)
                                Text(tile.subtitle, color = Duo.textLight, fontSize = 12.sp)
                            }
                        }
                    }
                    // In the last, one-tile row the spacer takes the second half, so the exit tile
                    // keeps the same width as the others instead of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog lists every child; its confirm slot is empty, so picking a name or cancelling are
    // the only ways out.
    if (pickChild) {
        AlertDialog(
            onDismissRequest = { pickChild = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { pickChild = false }) { Text("Annuler") } },
            title = { Text("Quel enfant suivre ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    // Selecting a child calls family.select and then closes the dialog in the same
                    // click.
                    family.children.forEach { c ->
                        TextButton(onClick = { family.select(c.id); pickChild = false }) {
                            Text("${c.emoji} ${c.name}", color = Duo.text, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // Choosing a lesson, or resetting the order, saves it through changeProgress and closes the
    // dialog at once.
    if (orderOpen) {
        AlertDialog(
            onDismissRequest = { orderOpen = false },
            confirmButton = labels.emptyOrderDialogSlot,
            dismissButton = { TextButton(onClick = { orderOpen = false }, content = labels.orderDialogCancelLabel) },
            title = { Text("Prochaine leçon", fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp)) {
                    // Passing null to chooseNextLesson clears the lesson a parent chose, like the
                    // clear-order button in the next-lesson section.
                    TextButton(onClick = { changeProgress { repository.chooseNextLesson(null) }; orderOpen = false }, content = labels.resetOrderLabel)
                    lessons.forEach { ref ->
                        val mark = when {
                            // A completed lesson gets the check mark even if it is also marked as
                            // skipped, since this case is tested first.
                            repository.isCompleted(ref.lesson.id) -> "✅ "
                            progress.isSkipped(ref.lesson.id) -> "⏭ "
                            else -> ""
                        }
                        Text(
                            "$mark${ref.subject.emoji} ${ref.lesson.title}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { changeProgress { repository.chooseNextLesson(ref.lesson.id) }; orderOpen = false }
                                .padding(vertical = 8.dp),
                            color = Duo.text,
                        )
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // target is the Deadline captured when the dialog opened, so choose still knows what to update
    // after deadline itself is set back to null.
    deadline?.let { target ->
        // Le jour choisi, ou null pour retirer l'échéance.
        fun choose(day: Long?) {
            // The state is cleared first so the dialog closes in every branch, including the two
            // that only launch a coroutine.
            deadline = null
            // A deadline for the next lesson is saved at once through changeProgress, while the
            // assignment cases run their suspend actions in the screen's scope.
            when (target) {
                is Deadline.NextLesson -> changeProgress { repository.setNextLessonDue(target.lessonId, day) }
                is Deadline.Due -> scope.launch { saveDayAssignment(sync, target.assignment, day) }
                is Deadline.Redo -> scope.launch { reopenAssignmentAction(sync, target.assignment, day) }
            }
        }
        // The list offers offsets 0 to 14, that is, 15 days from today inclusive. With today =
        // 20000 the choices run from 20000 to 20014, followed by "Sans échéance".
        AlertDialog(
            onDismissRequest = { deadline = null },
            confirmButton = labels.emptyDeadlineDialogSlot,
            dismissButton = { TextButton(onClick = { deadline = null }, content = labels.deadlineDialogCancelLabel) },
            title = { Text(if (target is Deadline.Redo) "À refaire pour quand ?" else "📅 Échéance", fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp)) {
                    (0L until 15L).forEach { offset ->
                        Text(
                            formatDay(today + offset),
                            modifier = Modifier.fillMaxWidth().clickable { choose(today + offset) }.padding(vertical = 8.dp),
                            color = Duo.text,
                        )
                    }
                    // Choosing this passes null, which for every kind of target means no due day.
                    Text(
                        "Sans échéance",
                        modifier = Modifier.fillMaxWidth().clickable { choose(null) }.padding(vertical = 8.dp),
                        color = Duo.textLight,
                    )
                }
            },
            containerColor = Color.White,
        )
    }

    lessonFor?.let { ref ->
        val best = repository.bestScore(ref.lesson.id)
        AlertDialog(
            onDismissRequest = { lessonFor = null },
            confirmButton = { TextButton(onClick = { lessonFor = null }, content = labels.lessonDialogCloseLabel) },
            title = { Text("${ref.subject.emoji} ${ref.lesson.title}", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    Text("${ref.unit.title} · ${ref.theme.name}", color = Duo.textLight)
                    // A null best score means the lesson has never been done.
                    Text(best?.let { "Meilleur score : $it %" } ?: "Pas encore faite.", color = Duo.text)
                    TextButton(onClick = { lessonFor = null; onLesson(ref.lesson.id) }, content = labels.previewLabel)
                    TextButton(onClick = { lessonFor = null; onExplore(ref.lesson.id) }) {
                        Text("🔎 Détail de la leçon", color = Duo.blue, fontWeight = FontWeight.Bold)
                    }
                    TextButton(onClick = { lessonFor = null; onAddAssignment() }, content = labels.requestReviewLabel)
                    // The lesson dialog is closed before the reset dialog opens, so the reset
                    // confirmation replaces it instead of stacking on top.
                    TextButton(onClick = { lessonFor = null; resetFor = ref }) {
                        Text("↺ Réinitialiser la progression", color = Duo.redDark)
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // Only this lesson's id is passed to reset, inside a one-element set, and the reset is pushed
    // through changeProgress.
    resetFor?.let { ref ->
        AlertDialog(
            onDismissRequest = { resetFor = null },
            confirmButton = {
                TextButton(onClick = { changeProgress { repository.reset(setOf(ref.lesson.id)) }; resetFor = null }, content = labels.resetConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { resetFor = null }, content = labels.resetDialogCancelLabel) },
            title = { Text("Réinitialiser « ${ref.lesson.title} » ?", fontWeight = FontWeight.ExtraBold) },
            text = { Text("Les scores et les révisions de cette leçon repartent de zéro pour ${family.currentChildName}.") },
            containerColor = Color.White,
        )
    }

    // The items are looked up again in the weak list built during this composition; if the lesson
    // is no longer there the dialog shows no items.
    weakFor?.let { ref ->
        val items = weak.firstOrNull { it.first.lesson.id == ref.lesson.id }?.second.orEmpty()
        // Closing a lesson's points goes through changeProgress; the weak list keeps only errors
        // made after the lesson's weakClosedAt time.
        AlertDialog(
            onDismissRequest = { weakFor = null },
            confirmButton = {
                TextButton(onClick = { changeProgress { repository.closeWeak(ref.lesson.id) }; weakFor = null }, content = labels.validateAndCloseLabel)
            },
            dismissButton = { TextButton(onClick = { weakFor = null }, content = labels.reviewDialogCloseLabel) },
            title = { Text("🎯 ${ref.lesson.title}", fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The part of the key after '#' is read as the exercise's index in the lesson.
                    // "L1#3" shows exercises[3]'s summary, while a non-numeric suffix becomes -1,
                    // getOrNull returns null and the raw key is shown.
                    items.forEach { item ->
                        val exercise = ref.lesson.exercises.getOrNull(item.key.substringAfter('#').toIntOrNull() ?: -1)
                        Text(exercise?.summary() ?: item.key, color = Duo.text, fontWeight = FontWeight.Bold)
                        // The given answer line is skipped when the item has no answer.
                        item.answer?.let { Text("Réponse donnée : $it", color = Duo.redDark, fontSize = 13.sp) }
                    }
                    TextButton(onClick = { weakFor = null; onAddAssignment() }, content = labels.requestReviewLabel)
                }
            },
            containerColor = Color.White,
        )
    }

    // The entries of weakClosedAt are listed newest first, by their stored closing time.
    if (historyOpen) {
        AlertDialog(
            onDismissRequest = { historyOpen = false },
            confirmButton = { TextButton(onClick = { historyOpen = false }, content = labels.historyDialogCloseLabel) },
            title = labels.historyDialogTitle,
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp)) {
                    val closed = progress.weakClosedAt.entries.sortedByDescending { it.value }
                    if (closed.isEmpty()) Text("Aucun point clôturé.", color = Duo.textLight)
                    closed.forEach { (lessonId, at) ->
                        val title = lessons.firstOrNull { it.lesson.id == lessonId }?.lesson?.title ?: lessonId
                        // The closing time is stored in milliseconds, like the session times it is
                        // compared with, so it is divided by DAY_MS to get the day number that
                        // formatDay takes.
                        Text("✅ $title · clôturé le ${formatDay(at / DAY_MS)}", color = Duo.text, modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // The dialog clears flaggedFor when it is dismissed.
    flaggedFor?.let { lessonId ->
        FlaggedExercisesDialog(lessonId, onDismiss = { flaggedFor = null })
    }
}

/** Carte blanche bordée, cliquable. */
@Composable
private fun DashboardCard(onClick: () -> Unit, content: @Composable () -> Unit) {
    // clip comes before background so the white fill follows the rounded corners, and clickable
    // comes before padding so the padded edge of the card also reacts to taps.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) { content() }
}
