/*
 * Holds three screens for managing a child's exams: a form that creates or edits one, a list split
 * into upcoming and past exams, and a detail view with grade entry, planned review days and
 * deletion. Exams and subjects are read from Catalog, and changes go through LocalSync (saveExam,
 * setGrade) in coroutines from rememberCoroutineScope, so every write suspends off the click
 * handler. Failures are caught and stored in an error state that the screen shows as a red warning
 * line. Days are epoch-day counts from the platform clock, and reminder times are minutes since
 * midnight, indexed by weekday from Monday.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package fr.renvafen.revisions.ui.screens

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
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.LocalParentMode
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.ChildProgress
import fr.renvafen.revisions.data.DEFAULT_REMINDER_TIMES
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.Grades
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.data.percent
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.ChoiceChip
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import kotlinx.coroutines.launch

/**
 * Index 0 is Monday, and each index is the position in the reminderTimes list, so its size of 7
 * also sets the length of the list the time dialog rebuilds.
 */
private val WEEK_DAYS = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")

/**
 * Splits minutes since midnight into zero-padded hours and minutes, e.g. 965 gives 965 / 60 = 16
 * and 965 % 60 = 5, so "16:05"; values of 1440 or more are not wrapped, so 1500 gives "25:00".
 */
private fun hhmm(minutes: Int) = "${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"

/** Ajout ou modification ([editExamId]) d'un contrôle : matière, intitulé, jour, heures de rappel, leçons. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddExamScreen(createdBy: String, onBack: () -> Unit, editExamId: String?) {
    val sync = LocalSync.current
    val family = LocalFamily.current
    val today = LocalPlatform.current.clock.todayEpochDay()
    val scope = rememberCoroutineScope()
    // Keyed on editExamId so the lookup reruns only when the id changes; a null or unknown id
    // yields null, which puts the whole screen in creation mode (title, no delete button, fresh id
    // on save).
    val existing = remember(editExamId) { Catalog.allExams.firstOrNull { it.id == editExamId } }
    val subjects = Catalog.subjects
    // Falls back to the first subject, and stays null when there are no subjects, which keeps the
    // save button disabled.
    var subjectId by remember { mutableStateOf(existing?.subjectId ?: subjects.firstOrNull()?.id) }
    var title by remember { mutableStateOf(existing?.title ?: "") }
    // New exams default to one week ahead, e.g. today 19000 gives day 19007.
    var day by remember { mutableStateOf(existing?.day ?: (today + 7)) }
    var lessonIds by remember { mutableStateOf(existing?.lessonIds ?: emptyList()) }
    var reminderTimes by remember { mutableStateOf(existing?.reminderTimes ?: DEFAULT_REMINDER_TIMES) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Holds the weekday index whose reminder is being edited; null means the time dialog is
    // closed.
    var showTimePicker by remember { mutableStateOf<Int?>(null) }
    var showDelete by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set while a save runs so the save button cannot launch a second one.
    var busy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        BackHeader(if (existing == null) "📅  Nouveau contrôle" else "📅  Modifier le contrôle", onBack)
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Matière", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (subject in subjects) {
                    ChoiceChip("${subject.emoji} ${subject.name}", subject.id == subjectId) {
                        // Switching to another subject drops the selected lessons, since they came
                        // from the previous subject's lesson tree; tapping the already selected
                        // chip keeps them.
                        if (subjectId != subject.id) lessonIds = emptyList()
                        subjectId = subject.id
                    }
                }
            }
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                label = { Text("Intitulé du contrôle") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📅 ${formatDay(day)}", color = Duo.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { showDatePicker = true }) { Text("Changer le jour") }
            }
            Text("Heure du rappel", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            WEEK_DAYS.forEachIndexed { index, name ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { showTimePicker = index }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(name, color = Duo.text, modifier = Modifier.weight(1f))
                    // An index past the end of the stored list shows the 16 * 60 = 960 default,
                    // i.e. "16:00".
                    Text("🔔 ${hhmm(reminderTimes.getOrElse(index) { 16 * 60 })}", color = Duo.blueDark, fontWeight = FontWeight.Bold)
                }
            }
            Text("Leçons à réviser", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            // Flattens the selected subject's units, then themes, into one lesson list; an unknown
            // or null subject gives no chips.
            val lessons = subjects.firstOrNull { it.id == subjectId }?.units.orEmpty()
                .flatMap { it.themes }.flatMap { it.lessons }
            for (lesson in lessons) {
                val sel = lesson.id in lessonIds
                ChoiceChip((if (sel) "✓ " else "") + lesson.title, sel) {
                    // Adding only happens when the lesson is not selected, so the list never holds
                    // duplicates, and new ids go to the end in click order.
                    lessonIds = if (sel) lessonIds - lesson.id else lessonIds + lesson.id
                }
            }
            error?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
            if (existing != null) {
                TextButton(onClick = { showDelete = true }) { Text("Supprimer le contrôle", color = Duo.redDark) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Row(Modifier.padding(16.dp)) {
            // Identity fields (id, creation day, creator, children, grades, skipped days) come
            // from the existing exam when editing, so only the form fields change. Parts are kept
            // only for lessons still selected. The subjectId!! relies on the enabled condition
            // below, which requires a non-null subject.
            DuoButton(
                text = "Enregistrer",
                onClick = {
                    busy = true
                    error = null
                    val exam = Exam(
                        id = existing?.id ?: Catalog.newExamId(),
                        subjectId = subjectId!!,
                        title = title.trim(),
                        day = day,
                        lessonIds = lessonIds,
                        createdDay = existing?.createdDay ?: today,
                        createdBy = existing?.createdBy ?: createdBy,
                        reminderTimes = reminderTimes,
                        childIds = existing?.childIds ?: listOf(family.currentChild?.id ?: family.currentChildId),
                        grades = existing?.grades.orEmpty(),
                        skippedDays = existing?.skippedDays.orEmpty(),
                        parts = existing?.parts.orEmpty().filterKeys { it in lessonIds },
                    )
                    scope.launch {
                        // onBack runs only after saveExam returns; on an exception the screen
                        // stays open with the message, and finally clears busy on both paths.
                        try {
                            sync.saveExam(exam)
                            onBack()
                        } catch (e: Exception) {
                            error = e.message ?: "Enregistrement impossible."
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && subjectId != null && title.isNotBlank(),
            )
        }
    }

    if (showDatePicker) {
        // The picker works in milliseconds, so day is multiplied by DAY_MS here and floorDiv
        // converts back on confirm, rounding down even for negative millis; a null selection
        // leaves day unchanged.
        val state = rememberDatePickerState(initialSelectedDateMillis = day * DAY_MS)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { day = Math.floorDiv(it, DAY_MS) }
                    showDatePicker = false
                }) { pickerOkLabel() }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { pickerCancelLabel() } },
        ) { DatePicker(state) }
    }

    // The dialog opens for the tapped weekday, starting from that day's time or the 960 default.
    showTimePicker?.let { index ->
        val current = reminderTimes.getOrElse(index) { 16 * 60 }
        // Splits minutes into the picker's hour and minute, e.g. 965 becomes 16 and 5, shown on a
        // 24-hour clock.
        val state = rememberTimePickerState(current / 60, current % 60, is24Hour = true)
        // Confirming rebuilds a full 7-entry list: the edited index gets hour * 60 + minute (18:30
        // gives 1110) and every other index keeps its value or 960, so a shorter stored list grows
        // to 7 entries.
        AlertDialog(
            onDismissRequest = { showTimePicker = null },
            title = { Text("Rappel du ${WEEK_DAYS[index].lowercase()}") },
            text = { TimeInput(state) },
            confirmButton = {
                TextButton(onClick = {
                    reminderTimes = List(WEEK_DAYS.size) { i -> if (i == index) state.hour * 60 + state.minute else reminderTimes.getOrElse(i) { 16 * 60 } }
                    showTimePicker = null
                }) { secondPickerOkLabel() }
            },
            dismissButton = { TextButton(onClick = { showTimePicker = null }) { secondPickerCancelLabel() } },
        )
    }

    // Shown only when editing, since a new exam has nothing stored to delete.
    if (showDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            text = { examDeleteMessage() },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch {
                        // onBack follows once the call returns, and this screen sets no error
                        // state on this path, unlike the detail screen's delete.
                        deleteExamQuietly(sync, existing)
                        onBack()
                    }
                }) { examDeleteConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { examDeleteCancelLabel() } },
        )
    }
}

/** Tous les contrôles de l'enfant : à venir, puis passés. */
@Composable
fun AllExamsScreen(progress: ChildProgress, onClose: () -> Unit, onExam: (String) -> Unit, onAddExam: () -> Unit) {
    // Recomputed on each composition, so the upcoming/past split follows the clock's current day.
    val today = LocalPlatform.current.clock.todayEpochDay()
    val exams = Catalog.exams
    Column(Modifier.fillMaxSize()) {
        BackHeader("📋  Tous les contrôles", onClose)
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no exams both lists below are empty, so only this message shows and neither
            // heading appears.
            if (exams.isEmpty()) Text("Aucun contrôle pour l'instant.", color = Duo.textLight, modifier = Modifier.padding(vertical = 16.dp))
            // Upcoming exams are chosen and ordered by ReviewPlanner, while past exams are
            // filtered here as day strictly before today and shown newest first.
            val upcoming = ReviewPlanner.upcoming(exams, today)
            if (upcoming.isNotEmpty()) Text("À venir", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            // Each subtitle joins the date, the countdown text and the number of sessions done for
            // this child.
            for (exam in upcoming) ExamRow(exam, "${formatDay(exam.day)} · ${ReviewPlanner.daysUntilText(exam.day, today)} · ${ReviewPlanner.sessionsDone(exam, progress)} séance(s)") { onExam(exam.id) }
            val past = exams.filter { it.day < today }.sortedByDescending { it.day }
            if (past.isNotEmpty()) Text("Passés", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            // Exams with a percent show the grade; the rest are marked as still to grade.
            for (exam in past) ExamRow(exam, formatDay(exam.day) + (exam.percent?.let { " · " + gradeText(exam) } ?: " · à noter")) { onExam(exam.id) }
        }
        Row(Modifier.padding(16.dp)) { DuoButton("➕ Ajouter un contrôle", onAddExam) }
    }
}

/** Un contrôle : infos, note, jours de révision prévus (à sauter ou rétablir), séance, suppression. */
@Composable
fun ExamDetailScreen(examId: String, progress: ChildProgress, onClose: () -> Unit, onStartSession: () -> Unit, onEdit: () -> Unit) {
    val sync = LocalSync.current
    val family = LocalFamily.current
    val today = LocalPlatform.current.clock.todayEpochDay()
    val scope = rememberCoroutineScope()
    val parentMode = LocalParentMode.current
    // Kept as MutableState objects rather than delegated properties so they can be handed to
    // deleteExamAndGoBack, which writes them from its coroutine.
    val error = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showGrade by remember { mutableStateOf(false) }
    // Vu par l'enfant regardé (sa note) ; l'enregistrement part du contrôle tel que stocké.
    val exam = Catalog.exams.firstOrNull { it.id == examId }
    // Two lookups: exam is the watched child's view and drives the display, while stored is the
    // saved form that every write copies from. If either is missing the screen shows a removed
    // message and returns early, after all remember calls above have already run.
    val stored = Catalog.allExams.firstOrNull { it.id == examId }
    if (exam == null || stored == null) {
        Column(Modifier.fillMaxSize()) {
            BackHeader("📅  Contrôle", onClose)
            Text("Ce contrôle a été supprimé.", color = Duo.textLight, modifier = Modifier.padding(20.dp))
        }
        return
    }
    val subject = Catalog.allSubjects.firstOrNull { it.id == exam.subjectId }
    // Identifies whose grade setGrade writes; it falls back to currentChildId when no child object
    // is loaded.
    val childId = family.currentChild?.id ?: family.currentChildId

    Column(Modifier.fillMaxSize()) {
        BackHeader("📅  ${exam.title}", onClose) {
            TextButton(onClick = onEdit) { Text("Modifier", color = Duo.blueDark, fontWeight = FontWeight.Bold) }
        }
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${subject?.emoji ?: "📅"} ${subject?.name ?: ""}", color = Duo.text, fontWeight = FontWeight.Bold)
            Text("${formatDay(exam.day)} · ${ReviewPlanner.daysUntilText(exam.day, today)}", color = Duo.textLight)
            Text("Préparation : ${ReviewPlanner.readiness(exam, Catalog.subjects, progress)} %", color = Duo.text)
            val lessons = Catalog.allLessons.filter { it.lesson.id in exam.lessonIds }
            for (ref in lessons) Text("📖 ${ref.lesson.title}", color = Duo.text)

            // Note de l'enfant regardé.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (exam.percent != null) "Note : ${gradeText(exam)}" else "Pas encore de note",
                    color = exam.percent?.let { gradeColor(it) } ?: Duo.textLight,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f),
                )
                // Only parent mode can open the grade dialog; the child sees the grade text alone.
                if (parentMode) TextButton(onClick = { showGrade = true }) { Text("Saisir la note") }
            }

            // Offered only while the exam is strictly in the future, so on the exam day itself the
            // button is gone.
            if (exam.day > today) {
                DuoButton("▶ Réviser maintenant", onStartSession)
            }

            // Plans with skipped days cleared so skipped dates still appear in the list and can be
            // restored; each is then marked against the stored skippedDays.
            val planned = ReviewPlanner.planDays(stored.copy(skippedDays = emptyList()))
            if (planned.isNotEmpty()) Text("Séances prévues", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            for (day in planned) {
                val skipped = day in stored.skippedDays
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatDay(day) + if (skipped) " (sautée)" else "",
                        color = if (skipped) Duo.textLight else Duo.text, modifier = Modifier.weight(1f),
                    )
                    // Toggles the day in or out of the stored skip list and saves a copy; nothing
                    // guards repeated taps, so each tap launches its own save, and a failure only
                    // sets the error text.
                    TextButton(onClick = {
                        val skippedDays = if (skipped) stored.skippedDays - day else stored.skippedDays + day
                        scope.launch {
                            runCatching { sync.saveExam(stored.copy(skippedDays = skippedDays)) }
                                .onFailure { error.value = it.message ?: "Enregistrement impossible." }
                        }
                    }) { if (skipped) restoreLabel() else skipLabel() }
                }
            }
            error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
            // Disabled from the moment deletion starts, since deleting is set before the coroutine
            // launches.
            TextButton(onClick = { showDelete = true }, enabled = !deleting.value) { Text("Supprimer le contrôle", color = Duo.redDark) }
            Spacer(Modifier.height(8.dp))
        }
    }

    if (showGrade) {
        // Without a saved maximum, the dialog starts from Grades.lastMax over the current exam
        // list.
        GradeDialog(
            title = "Note du contrôle",
            initialScore = exam.score,
            initialMax = exam.maxScore ?: Grades.lastMax(Catalog.exams),
            onDismiss = { showGrade = false },
            onSave = { score, max ->
                showGrade = false
                scope.launch {
                    // The grade is written for this exam and the child resolved above.
                    runCatching { sync.setGrade(exam.id, childId, score, max) }
                        .onFailure { error.value = it.message ?: "Enregistrement impossible." }
                }
            },
        )
    }

    if (showDelete) {
        // Confirming closes the dialog, marks deleting, then delegates to deleteExamAndGoBack with
        // the stored exam, the close callback and both state holders so it can report an error or
        // leave the screen.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            text = { detailDeleteMessage() },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    deleting.value = true
                    scope.launch { deleteExamAndGoBack(sync, stored, onClose, error, deleting) }
                }) { detailDeleteConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { detailDeleteCancelLabel() } },
        )
    }
}

/**
 * Shows an exam as a pressable card: subject emoji (a calendar when the subject is unknown) with
 * the title, and the caller's subtitle in smaller, lighter text.
 */
@Composable
private fun ExamRow(exam: Exam, subtitle: String, onClick: () -> Unit) {
    val subject = Catalog.allSubjects.firstOrNull { it.id == exam.subjectId }
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth(), borderColor = Duo.gray, contentAlignment = Alignment.CenterStart) {
        Column(Modifier.padding(14.dp)) {
            Text("${subject?.emoji ?: "📅"} ${exam.title}", color = Duo.text, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = Duo.textLight, fontSize = 13.sp)
        }
    }
}
