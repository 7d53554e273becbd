/*
 * Builds the grade report screen: a large overall-average card, one card per subject with its
 * average badge, a progress bar and its graded exams, a list of exams still waiting for a grade,
 * and a dialog for entering a score. gradeColor turns a percentage into a colour band that the
 * cards, the bars and the dialog preview all share. GradeDialog keeps the score and scale as text
 * state, parses them again on every recomposition, and enables saving only when the pair is
 * consistent. The screen reuses that dialog for manual entry, adding fields to pick either a
 * tracked exam or a free-form one. Saving closes the dialog first, then starts a coroutine that
 * calls the sync layer; any failure becomes a message on the screen instead of propagating.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.LocalParentMode
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.Grades
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.data.formatNumber
import fr.renvafen.revisions.data.formatOn20
import fr.renvafen.revisions.data.formatPercent
import fr.renvafen.revisions.data.percent
import fr.renvafen.revisions.data.parseNumber
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.DuoProgressBar
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn

import kotlinx.coroutines.launch

/** Couleur de carte et de barre selon le pourcentage. */
fun gradeColor(percent: Double): Color = when {
    // Bands are checked from the top down, so the first match wins: 70 and above is green, 50 up
    // to just under 70 is orange, and anything else is red. For example, 69.9 gives orange and
    // 49.99 gives red. A NaN fails both comparisons and also lands on red.
    percent >= 70 -> Duo.green
    percent >= 50 -> Duo.orange
    else -> Duo.red
}

/** Note, barème et pourcentage d'un contrôle. */
fun gradeText(exam: Exam): String =
    "${formatNumber(exam.score ?: 0.0)}/${formatNumber(exam.maxScore ?: 0.0)} · ${formatPercent(exam.percent ?: 0.0)}"

/**
 * Dialogue de note : note + barème avec raccourcis /10 /20 /50 /100,
 * % et équivalent /20. [canSave] permet d'exiger des champs supplémentaires valides.
 */
@Composable
fun GradeDialog(
    title: String,
    initialScore: Double?,
    initialMax: Double,
    onDismiss: () -> Unit,
    onSave: (score: Double, max: Double) -> Unit,
    extraFields: (@Composable ColumnScope.() -> Unit)? = null,
    canSave: Boolean = true,
) {
    // With no initial score the field starts blank rather than showing 0. Because remember has no
    // keys, a later change to initialScore or initialMax does not reset text the user is already
    // editing.
    var scoreText by remember { mutableStateOf(initialScore?.let { formatNumber(it) } ?: "") }
    var maxText by remember { mutableStateOf(formatNumber(initialMax)) }
    // Both values are parsed from the current text on every recomposition, so validity and the
    // preview follow each keystroke. A null from parseNumber counts as "not a number" in every
    // check below.
    val score = parseNumber(scoreText)
    val max = parseNumber(maxText)
    // Saving requires the caller's extra condition plus 0 ≤ score ≤ max with max strictly
    // positive. For example, 15/20 and 20/20 pass, while 21/20, 5/0 and -1/20 fail. The non-null
    // assertions in the confirm button rely on this flag, because the button is disabled whenever
    // it is false.
    val valid = canSave && score != null && max != null && max > 0 && score >= 0 && score <= max

    // Dismissing by tapping outside and pressing "Annuler" both go to onDismiss. Nothing is saved
    // unless the confirm button is pressed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.ExtraBold) },
        containerColor = Color.White,
        text = {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Caller-supplied content is drawn above the score row, inside the same Column, so
                // it receives ColumnScope and the same 10dp spacing.
                extraFields?.invoke(this)
                // Both fields take weight 1f, so they split the row equally around the fixed-width
                // " / " separator.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = scoreText,
                        onValueChange = { scoreText = it },
                        label = { Text("Note") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                    )
                    // The separator is purely visual; the two values stay in separate state
                    // variables.
                    Text("  /  ", color = Duo.textLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = maxText,
                        onValueChange = { maxText = it },
                        label = { Text("Sur") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                    )
                }
                // The shortcut chips overwrite only the scale text and leave the score as typed.
                // For example, a score of 15 followed by tapping /10 makes the pair invalid and
                // shows the "exceeds maximum" message.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The values are kept as strings so that they can be assigned straight into
                    // maxText, which then goes through the same parsing as typed input.
                    for (maxValue in listOf("10", "20", "50", "100")) {
                        Text(
                            text = "/$maxValue",
                            color = Duo.blueDark,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White, RoundedCornerShape(10.dp))
                                .border(2.dp, Duo.gray, RoundedCornerShape(10.dp))
                                .clickable { maxText = maxValue }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                // The preview appears only when a percentage can be computed without dividing by
                // zero. For example, 14/20 gives 14 / 20 × 100 = 70, shown together with its /20
                // equivalent and coloured green.
                if (score != null && max != null && max > 0 && score <= max) {
                    val pct = score / max * 100
                    Text(
                        "= ${formatPercent(pct)} · ${formatOn20(pct)}",
                        color = gradeColor(pct),
                        fontWeight = FontWeight.ExtraBold,
                    )
                } else if (score != null && max != null && score > max) {
                    Text("La note dépasse le maximum.", color = Duo.redDark)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(score!!, max!!) }, enabled = valid) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/**
 * « À noter » : invitation à saisir la note des contrôles en attente.
 * [limit] contrôles max, [onSeeAll] est proposé quand il y en a davantage.
 * Rien n'est affiché s'il n'y a rien à noter.
 */
@Composable
fun PendingGrades(
    today: Long,
    onOpenExam: (String) -> Unit,
    onSeeAll: (() -> Unit)? = null,
    limit: Int = 2,
) {
    // The pending list is recomputed from the catalogue on every composition, and its order
    // decides which exams fill the first limit slots.
    val pending = Grades.toGrade(Catalog.exams, today)
    // Returning before any layout is emitted means the section takes no space at all when nothing
    // is waiting.
    if (pending.isEmpty()) return
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        // Only the first limit exams get a card; the rest are counted in the link below.
        for (exam in pending.take(limit)) {
            val accent = Duo.goldText
            // The 12% tint is flattened onto white so the card background is opaque, and the gold
            // border and shadow stay crisp. Tapping a card opens that exam by id.
            Pressable(
                onClick = { onOpenExam(exam.id) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                color = accent.copy(alpha = 0.12f).compositeOverWhite(),
                borderColor = Duo.gold,
                shadowColor = Duo.gold,
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📝", fontSize = 26.sp)
                    Spacer(Modifier.width(12.dp))
                    androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                        Text("Comment s'est passé le contrôle ?", color = Duo.text, fontWeight = FontWeight.ExtraBold)
                        Text(
                            "${exam.title} · ${formatDay(exam.day)}",
                            color = Duo.textLight,
                            fontSize = 13.sp,
                        )
                    }
                    Text("Saisir la note ›", color = accent, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // The overflow link needs both more exams than the limit and a callback. For example, 5
        // pending exams with a limit of 2 shows "+ 3".
        if (pending.size > limit && onSeeAll != null) {
            Text(
                text = "+ ${pending.size - limit} autre(s) contrôle(s) à noter ›",
                color = Duo.goldText,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onSeeAll)
                    .padding(vertical = 8.dp),
            )
        }
    }
}

// Fond teinté non opaque aplati sur blanc.
private fun Color.compositeOverWhite(): Color =
    Color(red * alpha + (1 - alpha), green * alpha + (1 - alpha), blue * alpha + (1 - alpha))

/**
 * Assembles the report for the current child. Averages are computed per subject from
 * Catalog.exams, the overall figure is computed from those averages, and grading controls (the
 * year picker, the pending list and the add button) appear only in parent mode. Manual entry state
 * lives in this composable, and save failures from the sync layer are stored in syncError.
 */
@Composable
fun ReportCardScreen(onBack: () -> Unit, onOpenExam: (String) -> Unit, onSeeAll: () -> Unit) {
    // The day is read once per composition as an epoch-day number. It decides which exams are
    // pending and anchors the manual entry date.
    val today = LocalPlatform.current.clock.todayEpochDay()
    val sync = LocalSync.current
    val family = LocalFamily.current
    val scope = rememberCoroutineScope()
    val exams = Catalog.exams
    val subjects = Catalog.subjects
    // Subjects without an average are dropped by mapNotNull, so the overall figure uses only
    // subjects that have one. When none do, overall is null, which gives a gray card and a dash.
    val averages = subjects.mapNotNull { Grades.subjectAverage(it.id, exams) }
    val overall = Grades.overall(averages)
    val isParentMode = LocalParentMode.current
    // Falls back to the stored child id when no child object is resolved. This id is passed with
    // every saved grade.
    val childId = family.currentChild?.id ?: family.currentChildId
    val childName = family.currentChildName
    // Controls whether the manual-entry dialog is composed. All of the dialog's remembered state
    // lives inside that block.
    var showManualNote by remember { mutableStateOf(false) }

    // Holds the last sync failure text, shown under the pending list.
    var syncError by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        BackHeader("📊  Bulletin de $childName", onBack)

        // Contenu scrollable ; le bouton « Ajouter une note » reste fixe en bas.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
          // Sélecteur d'année : réservé au mode parent.
          if (isParentMode) {
              // Year switching is offered only in parent mode. The active year label below is
              // shown in both modes.
              YearSelector(modifier = Modifier.padding(bottom = 12.dp))
          }
          // Nothing is drawn when there is no active year.
          Catalog.activeYear?.let { y ->
              Text(y.label, color = Duo.textLight, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
          }

            // Moyenne générale en grand
            Pressable(
                onClick = null,
                modifier = Modifier.fillMaxWidth(),
                color = overall?.let { gradeColor(it) } ?: Duo.gray,
                borderColor = Color.Black.copy(alpha = 0.15f),
                shape = RoundedCornerShape(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("MOYENNE GÉNÉRALE", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        text = overall?.let { formatPercent(it) } ?: "–",
                        color = Color.White,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The /20 equivalent line is omitted entirely when there is no overall
                    // average, rather than showing a dash.
                    overall?.let { Text(formatOn20(it), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }

            // « À noter » : ce qui attend une saisie.
            // Réservé au parent : c'est lui qui note.
            if (isParentMode) {
                // This uses PendingGrades' default limit of two cards.
                PendingGrades(today, onOpenExam, onSeeAll)
            }
            // The message is prefixed with a warning sign and drawn in dark red.
            syncError?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }

            // The empty-state text depends on the mode: parents are told how to add grades,
            // children that a parent adds them.
            Grades.graded(exams).let { if (it.isEmpty()) Text(
                if (isParentMode) "Aucune note pour l'instant. Après un contrôle, saisissez la note depuis son détail, ou ajoutez-la ci-dessous."
                else "Aucune note pour l'instant. Les notes sont ajoutées par un parent.",
                color = Duo.textLight, modifier = Modifier.padding(vertical = 16.dp),
            ) }

            // Une carte par matière
            for (subject in subjects) {
                // Graded exams are filtered per subject, and this order is the order of the detail
                // rows.
                val subjectExams = Grades.graded(exams).filter { it.subjectId == subject.id }
                // Subjects with no graded exam get no card at all, not an empty one.
                if (subjectExams.isEmpty()) continue
                // The badge and progress bar appear only when an average exists; the exam rows are
                // drawn either way.
                val avg = Grades.subjectAverage(subject.id, exams)
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${subject.emoji}  ${subject.name}",
                            color = Duo.text,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.weight(1f),
                        )
                        avg?.let {
                            Text(
                                "${formatPercent(it.percent)} · ${formatOn20(it.percent)}",
                                color = Color.White,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(gradeColor(it.percent))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                        }
                    }
                    avg?.let {
                        Spacer(Modifier.height(8.dp))
                        // The bar takes a 0–1 fraction. For example, 75 % becomes 0.75.
                        DuoProgressBar(
                            progress = (it.percent / 100).toFloat(),
                            modifier = Modifier.fillMaxWidth(),
                            color = gradeColor(it.percent),
                            height = 10.dp,
                        )
                    }
                    // Le détail des notes de la matière
                    for (exam in subjectExams) {
                        // Each row opens its exam's detail by id, the same callback used by the
                        // pending cards.
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onOpenExam(exam.id) }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(exam.title, color = Duo.text, fontWeight = FontWeight.Bold)
                                Text(formatDay(exam.day), color = Duo.textLight, fontSize = 13.sp)
                            }
                            // An exam without a percentage is coloured as 0, which means red.
                            Text(gradeText(exam), color = gradeColor(exam.percent ?: 0.0), fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }

            // Bottom spacing keeps the last card clear of the fixed button below the scroll area.
            Spacer(Modifier.height(16.dp))
        }

        // Ajout manuel d'une note (réservé au parent : c'est lui qui note ses enfants).
        if (isParentMode) {
            // The button sits outside the scroll column, so it stays visible. It is disabled when
            // there are no subjects, since the free-form path needs one.
            Box(modifier = Modifier.padding(16.dp)) {
                DuoButton(
                    text = "＋  Ajouter une note",
                    onClick = { showManualNote = true },
                    color = Duo.purple,
                    shadowColor = Duo.purpleDark,
                    enabled = subjects.isNotEmpty(),
                )
            }
        }

        // Because its remembered state is created inside this block, closing the dialog discards
        // it, and reopening starts again from fresh defaults.
        if (showManualNote) {
            // Contrôles en attente de note ; le premier est présélectionné.
            val selectable = Grades.toGrade(exams, today)
            // The first pending exam is preselected; with none pending, the selection is null.
            var selectedExamId by remember { mutableStateOf(selectable.firstOrNull()?.id) }
            // Source du contrôle : un contrôle suivi dans l'appli, OU un autre contrôle saisi
            // librement.
            var pickFromApp by remember { mutableStateOf(selectable.isNotEmpty()) }
            // The free-form subject defaults to the first subject, and the date offset to 0,
            // meaning today.
            var otherSubjectId by remember { mutableStateOf(subjects.firstOrNull()?.id) }
            var otherLabel by remember { mutableStateOf("") }
            // Counts days back from today; the arrows below keep it at 0 or more.
            var daysAgo by remember { mutableStateOf(0) }
            // The dialog's scale starts at the value returned by Grades.lastMax, so repeated
            // entries keep the same scale.
            val lastScale = Grades.lastMax(exams)
            // canSave adds a mode-specific rule on top of the score check: app mode needs a
            // selected exam, while free mode needs a subject and a non-blank label.
            GradeDialog(
                title = "Ajouter une note",
                initialScore = null,
                initialMax = lastScale,
                onDismiss = { showManualNote = false },
                canSave = if (pickFromApp) selectedExamId != null else otherSubjectId != null && otherLabel.isNotBlank(),
                extraFields = {
                    // Bascule : contrôle de l'appli / autre contrôle (saisie libre).
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The app option cannot be tapped when nothing is pending; in that case
                        // pickFromApp starts false, so free entry is the only path.
                        listOf(true to "Contrôle de l'app", false to "Autre contrôle").forEach { (app, btnLabel) ->
                            val sel = pickFromApp == app
                            Text(
                                text = btnLabel,
                                color = if (sel) Color.White else Duo.text,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (sel) Duo.purpleDark else Color.White)
                                    .border(2.dp, if (sel) Duo.purpleDark else Duo.gray, RoundedCornerShape(10.dp))
                                    .clickable(enabled = !(app && selectable.isEmpty())) { pickFromApp = app }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                            )
                        }
                    }

                    if (pickFromApp) {
                        // The list is capped at 220dp and scrolls, so a long backlog does not push
                        // the score fields off the dialog.
                        ScrollColumn(
                            modifier = Modifier.heightIn(max = 220.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (exam in selectable) {
                                // Selection is compared by id, and the highlighted exam is the one
                                // looked up again on save.
                                val sel = exam.id == selectedExamId
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (sel) Duo.blueLight else Color.White)
                                        .border(2.dp, if (sel) Duo.blueSoft else Duo.gray, RoundedCornerShape(10.dp))
                                        .clickable { selectedExamId = exam.id }
                                        .padding(10.dp),
                                ) {
                                    Text(exam.title, color = if (sel) Duo.blueDark else Duo.text, fontWeight = FontWeight.Bold)
                                    Text(formatDay(exam.day), color = Duo.textLight, fontSize = 12.sp)
                                }
                            }
                        }
                    } else {
                        // Subject chips wrap onto as many lines as needed. Exactly one is
                        // highlighted, the one matching otherSubjectId.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (subject in subjects) {
                                val sel = subject.id == otherSubjectId
                                Text(
                                    text = "${subject.emoji} ${subject.name}",
                                    color = if (sel) Duo.blueDark else Duo.text,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (sel) Duo.blueLight else Color.White)
                                        .border(2.dp, if (sel) Duo.blueSoft else Duo.gray, RoundedCornerShape(10.dp))
                                        .clickable { otherSubjectId = subject.id }
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                )
                            }
                        }
                        // This is the free-form exam title; a blank value keeps saving disabled.
                        OutlinedTextField(
                            value = otherLabel,
                            onValueChange = { otherLabel = it },
                            label = { Text("Intitulé") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Date du contrôle : ◀ recule d'un jour, ▶ avance jusqu'à aujourd'hui.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The shown date is today minus the offset. For example, a daysAgo of
                            // 3 shows the day three days before today.
                            Text("📅 ${formatDay(today - daysAgo)}", color = Duo.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Going back a day has no lower bound.
                            Text("◀", color = Duo.blueDark, fontSize = 18.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { daysAgo += 1 }.padding(10.dp))
                            // Going forward stops at 0, so the date can never pass today.
                            Text("▶", color = Duo.blueDark, fontSize = 18.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { if (daysAgo > 0) daysAgo -= 1 }.padding(10.dp))
                        }
                    }
                },
                onSave = { score, max ->
                    showManualNote = false
                    val gradedDay = today - daysAgo
                    val exam = selectable.firstOrNull { it.id == selectedExamId }
                    scope.launch {
                        // The dialog is closed before this coroutine starts. The sync call runs in
                        // the screen's scope, and any exception it throws is caught here: its
                        // message, cut to 80 characters, is put into syncError. A success leaves
                        // syncError untouched.
                        runCatching {
                            // A tracked exam is graded through gradeExamNote with the chosen scale
                            // and date.
                            if (pickFromApp && exam != null) {
                                sync.gradeExamNote(exam, childId, score, max, gradedDay)
                            } else {
                                // Free entries go to addToSeries with the picked subject, the
                                // typed label, the dialog's scale and the computed day.
                                // relatedExamId is null, so the entry is not linked to any
                                // catalogue exam.
                                sync.addToSeries(
                                    subjectId = if (pickFromApp) exam!!.subjectId else otherSubjectId!!,
                                    label = if (pickFromApp) exam!!.title else otherLabel,
                                    score = score,
                                    relatedExamId = null,
                                    day = gradedDay,
                                    childId = childId,
                                    scale = max,
                                )
                            }
                        }.onFailure { syncError = "Synchronisation impossible (${it.message?.take(80)}) — note enregistrée sur cet appareil seulement." }
                    }
                },
            )
        }
    }
}
