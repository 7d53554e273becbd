/*
 * Builds the revision-history screen for the current child. It also provides helpers that classify
 * a session and tie it back to catalog lessons, exams and requests. Each SessionRecord gets its
 * type from sessionKind and its subjects from sessionSubjects, which merges lesson ids, exercise
 * keys, the originating request and, failing those, the title. Requests are matched to sessions
 * first by assignmentId, otherwise by the "Révision demandée : " title prefix, sometimes within a
 * five-minute window of the completion time. HistoryScreen keeps filter and display-mode state,
 * filters the newest-first sessions, and renders per-day or per-subject SessionRow groups or the
 * request list; tapping stores a session that opens SessionDetailDialog.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import fr.renvafen.revisions.data.SessionRecord
import fr.renvafen.revisions.data.formatDateTime
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.ScrollColumn

/**
 * Checks run in order and the first match wins. A session with both an assignmentId and an examId
 * counts as Assignment, and one with both an examId and a lessonId counts as Exam. A title
 * starting with the request prefix makes it Assignment even when assignmentId is null.
 */
fun sessionKind(session: SessionRecord): SessionKind = when {
    session.assignmentId != null ||
        session.title.startsWith("Révision demandée") -> SessionKind.Assignment
    session.examId != null -> SessionKind.Exam
    session.lessonId != null -> SessionKind.Lesson
    // Daily needs an exact title match. A session with no id and any other title falls to Other.
    session.title == "Révision du jour" -> SessionKind.Daily
    else -> SessionKind.Other
}

/** Matières d'une séance : via la leçon, ses exercices, l'interro ou la
 *  demande, sinon via le titre. */
fun sessionSubjects(session: SessionRecord): List<Subject> {
    // Lesson ids from up to four sources go into a set, so duplicates collapse. An exercise key
    // with no '#' contributes the whole key, because substringBefore returns the full string when
    // the delimiter is missing.
    val lessonIds = buildSet {
        session.lessonId?.let { add(it) }
        // La clé de chaque exercice commence par l'identifiant de sa leçon.
        session.items.forEach { add(it.key.substringBefore('#')) }
        // Leçons de la demande d'où vient la séance.
        assignmentOf(session)
            ?.lessonIds?.let { addAll(it) }
        // Leçons des demandes dont le titre suit le préfixe de celui de la
        // séance.
        Catalog.assignments
            .filter { session.title.startsWith("Révision demandée : ${it.title}") }
            .forEach { addAll(it.lessonIds) }
    }
    // Ids that match no catalog lesson contribute nothing, which is how a session can end up with
    // no subject at all.
    val fromLessons = Catalog.allLessons
        .filter { it.lesson.id in lessonIds }
        .map { it.subject }
    // An exam id that matches no exam, or an exam whose subjectId matches no subject, yields an
    // empty list rather than null.
    val fromExam = session.examId?.let { id ->
        Catalog.allExams.firstOrNull { it.id == id }?.let { exam ->
            Catalog.allSubjects.filter { it.id == exam.subjectId }
        }
    }.orEmpty()
    // The title fallback runs only when both lookups found nothing. It strips the request prefix,
    // trims the rest, and keeps the subject of the first catalog lesson whose title begins that
    // text, ignoring case. For example, "Révision demandée : Fractions 2" matches a lesson titled
    // "fractions".
    val fromTitle = if (fromLessons.isEmpty() && fromExam.isEmpty())
        session.title
            .removePrefix("Révision demandée : ")
            .trim()
            .let { title ->
                Catalog.allLessons
                    .filter { title.startsWith(it.lesson.title, ignoreCase = true) }
                    .map { it.subject }
                    .take(1)
            }
    else emptyList()
    // Order is lessons, then exam, then title. distinctBy keeps the first occurrence of each
    // subject id.
    return (fromLessons + fromExam + fromTitle).distinctBy { it.id }
}

/** Demande d'où vient une séance : par identifiant, à défaut par le préfixe
 *  du titre et une fin à moins de cinq minutes de la séance. */
fun assignmentOf(session: SessionRecord): fr.renvafen.revisions.data.Assignment? =
    Catalog.assignments.firstOrNull { it.id == session.assignmentId }
        ?: Catalog.assignments.firstOrNull {
            // The fallback needs both the title prefix and a doneAtMillis strictly less than 300
            // 000 ms away from the session time, in either direction. A request not yet done has a
            // null doneAtMillis, so the comparison yields null rather than true and never matches.
            session.title.startsWith("Révision demandée : ${it.title}") &&
                it.doneAtMillis?.let { at ->
                    kotlin.math.abs(at - session.atMillis) < 5 * 60_000L
                } == true
        }

/** Parties demandées d'une séance de réponses (pour les historiques). */
fun sessionPartsLabel(session: SessionRecord): String? =
    assignmentOf(session)
        ?.partsLabel()
        ?.takeUnless { session.title.contains(it) }

/**
 * Returns null instead of an empty string so callers can skip the line entirely. Subjects are
 * rendered as emoji plus name, joined by a middle dot.
 */
fun sessionSubjectsLabel(session: SessionRecord): String? {
    val subjects = sessionSubjects(session)
    if (subjects.isEmpty()) return null
    return subjects.joinToString(" · ") { "${it.emoji} ${it.name}" }
}

// -------------------- Écran --------------------

@Composable
fun HistoryScreen(onBack: () -> Unit, forChild: Boolean = false) {
    val family = LocalFamily.current
    // Sorted newest first. Filtering and grouping below keep this order, so day groups and the
    // rows inside each group also run newest first.
    val sessions = family.current.progress.sessions
        .sortedByDescending { it.atMillis }
    // The subject lookup scans the catalog for every session, so it is cached and recomputed only
    // when sessions no longer equals the previously remembered list.
    val subjectsBySession = remember(sessions) {
        sessions.associateWith { sessionSubjects(it) }
    }
    // Subjects appear in the order they are first met among the newest sessions. They drive both
    // the subject chips and the per-subject groups.
    val subjects = subjectsBySession.values.flatten().distinctBy { it.id }

    // A null value means no filter. This state survives recomposition but is lost when the screen
    // leaves the composition.
    var subjectFilter by remember { mutableStateOf<String?>(null) }
    var kindFilter by remember { mutableStateOf<SessionKind?>(null) }
    var showAssignments by remember { mutableStateOf(false) }
    var byCourse by remember { mutableStateOf(false) }
    // A non-null value opens the detail dialog drawn at the end of this function.
    var selectedSession by remember { mutableStateOf<SessionRecord?>(null) }
    LocalPlatform.current.clock

    // Both filters apply together. A session with no subject never passes an active subject
    // filter.
    val filtered = sessions
        .filter { subjectFilter == null ||
            subjectsBySession[it].orEmpty().any { s -> s.id == subjectFilter } }
        .filter { kindFilter == null || sessionKind(it) == kindFilter }

    Column(modifier = Modifier.fillMaxSize()) {
        BackHeader(if (forChild) "\ud83d\udd58  Mes révisions"
            else "\ud83d\udd58  Historique de ${family.currentChildName}", onBack)
        // For the child, only the total count is shown above the list. The tab row below is
        // hidden, so showAssignments stays false and the request view cannot be reached.
        if (forChild) {
            // Compteur mis en relief pour l'enfant ; le parent a les filtres
            // plus bas.
            Text(
                text = "${sessions.size} séance(s)",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Duo.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // weight(1f) lets the scrolling column take all the height left under the header and the
        // optional counter.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
            if (!forChild) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip("\ud83d\udd58 Séances faites", !showAssignments) { showAssignments = false }
                FilterChip("\ud83d\udccb Suivi des demandes", showAssignments) { showAssignments = true }
            }
            Spacer(modifier = Modifier.height(12.dp))

            if (showAssignments) {
                Text(
                    text = "Les révisions que vous avez demandées : faites ou pas encore, et leur résultat.",
                    color = Duo.textLight,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                AssignmentsHistory(sessions) { selectedSession = it }
                // Returning from the ScrollColumn lambda ends its content early, so no filters or
                // session rows are drawn in the request view.
                return@ScrollColumn
            }

            // Filtre par type de séance
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip("Tous les types", kindFilter == null) { kindFilter = null }
                // Only kinds present in the unfiltered sessions get a chip, listed in the enum's
                // declaration order.
                SessionKind.entries
                    .filter { kind -> sessions.any { sessionKind(it) == kind } }
                    .forEach { kind ->
                    FilterChip(kind.label, kindFilter == kind) { kindFilter = kind }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Filtre par cours
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip("Tous les cours", subjectFilter == null) { subjectFilter = null }
                subjects.forEach { s ->
                    FilterChip("${s.emoji} ${s.name}", subjectFilter == s.id) { subjectFilter = s.id }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Mode d'affichage
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip("\ud83d\udcc5 Par date", !byCourse) { byCourse = false }
                FilterChip("\ud83d\udcda Par cours", byCourse) { byCourse = true }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // The count reflects both filters, not the full history.
            Text(text = "${filtered.size} séance(s)",
                color = Duo.textLight, fontSize = 13.sp)
            if (filtered.isEmpty()) {
                Text(text = "Aucune séance.",
                    color = Duo.textLight,
                    modifier = Modifier.padding(vertical = 12.dp))
            }

            if (byCourse) {
                // Organisée par cours. Une séance touchant plusieurs matières
                // apparaît sous chacune d'elles.
                val shownSubjects = if (subjectFilter == null) subjects
                    else subjects.filter { it.id == subjectFilter }
                // Each shown subject is paired with its matching sessions. A null-keyed group then
                // collects sessions with no subject, and empty groups are dropped. Because the
                // null group is built from filtered, it is always empty while a subject filter is
                // active.
                val groups = (shownSubjects.map { subject ->
                    subject to filtered.filter { s ->
                        subjectsBySession[s].orEmpty().any { it.id == subject.id }
                    }
                } + (null to filtered.filter { s -> subjectsBySession[s].isNullOrEmpty() }))
                    .filter { it.second.isNotEmpty() }
                groups.forEach { (subject, group) ->
                    val title = if (subject == null) "\ud83d\uddd1\ufe0f Leçons supprimées"
                        else "${subject.emoji} ${subject.name}"
                    Text(text = title, color = Duo.text,
                        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
                    // attemptLabel receives the full sessions list, not the filtered one, so
                    // attempt numbers stay the same whatever filters are active.
                    group.forEach { session ->
                        SessionRow(session, showDay = true,
                            attempt = attemptLabel(session, sessions),
                            onOpen = { selectedSession = session })
                    }
                }
            } else {
                // groupBy keeps keys in first-seen order, so days follow the order in which they
                // first appear in the newest-first list.
                val byDay = filtered.groupBy { it.day }
                byDay.forEach { (day, daySessions) ->
                    Text(text = formatDay(day),
                        color = Duo.text, fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
                    daySessions.forEach { session ->
                        SessionRow(session, showDay = false,
                            attempt = attemptLabel(session, sessions),
                            onOpen = { selectedSession = session })
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // The dialog is placed outside the Column so it draws over the whole screen; dismissing it
    // clears the selection.
    selectedSession?.let { session ->
        SessionDetailDialog(session, onDismiss = { selectedSession = null })
    }
}

@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection only changes the colours. The click handler runs even when the chip is already
    // selected.
    Text(text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Duo.blueLight else Color.White)
            .border(2.dp, if (selected) Duo.blueSoft else Duo.gray,
                RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Duo.blueDark else Duo.text,
        fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

// ---------- Suivi des demandes ----------

fun assignmentSession(
    a: Assignment,
    sessions: List<SessionRecord>,
): SessionRecord? =
    sessions.firstOrNull { it.assignmentId == a.id }
        ?: a.doneAtMillis?.let { doneAt ->
            sessions
                // As in assignmentAttempts: a session of this request, tied to no other one.
                .filter { it.assignmentId == null && it.title.startsWith("Révision demandée : ${a.title}") }
                .filter { kotlin.math.abs(it.atMillis - doneAt) < 5 * 60_000L }
                .minByOrNull { kotlin.math.abs(it.atMillis - doneAt) }
        }

/** Toutes les fois où une demande a été faite, de la plus ancienne à la
 *  plus récente. */
fun assignmentAttempts(
    a: Assignment,
    sessions: List<SessionRecord>,
): List<SessionRecord> =
    sessions
        .filter {
            // A session counts when its assignmentId matches, or when it has no assignmentId and
            // its title starts with the request prefix. Unlike assignmentSession there is no time
            // window, so every untagged retry with that title counts.
            it.assignmentId == a.id ||
                (it.assignmentId == null &&
                    it.title.startsWith("Révision demandée : ${a.title}"))
        }
        .sortedBy { it.atMillis }

/**
 * Returns an ordinal such as "2e fois" only for Assignment-kind sessions whose request has at
 * least two attempts. A request done once gets no label.
 */
fun attemptLabel(
    session: SessionRecord,
    sessions: List<SessionRecord>,
): String? {
    if (sessionKind(session) != SessionKind.Assignment) return null
    // Unlike assignmentOf, the title fallback here has no time window, so sessions from earlier
    // retries still find their request.
    val a = Catalog.assignments.firstOrNull { it.id == session.assignmentId }
        ?: Catalog.assignments.firstOrNull {
            session.title.startsWith("Révision demandée : ${it.title}")
        } ?: return null
    val attempts = assignmentAttempts(a, sessions)
    if (attempts.size < 2) return null
    // indexOf compares by equality against the oldest-first attempts. A session absent from them
    // gives 0, which the when turns into null. With three attempts, the oldest gives 1, shown as
    // "1re fois", and the newest gives 3, shown as "3e fois".
    val n = attempts.indexOf(session) + 1
    return when {
        n <= 0 -> null
        n == 1 -> "1re fois"
        else -> "${n}e fois"
    }
}

/**
 * Lists the current child's requests as cards. Sorting is by doneAtMillis, or, for requests not
 * yet done, by createdDay multiplied by 86 400 000, so both keys are compared in milliseconds.
 */
@Composable
private fun AssignmentsHistory(
    sessions: List<SessionRecord>,
    onOpen: (SessionRecord) -> Unit,
) {
    val family = LocalFamily.current
    val clock = LocalPlatform.current.clock
    // Falls back to the stored currentChildId when no child object resolves.
    val childId = family.currentChild?.id ?: family.currentChildId
    val mine = Catalog.assignments
        .filter { it.childId == childId }
        .sortedByDescending { it.doneAtMillis ?: (it.createdDay.toLong() * 86_400_000L) }
    if (mine.isEmpty()) {
        Text(text = "Aucune révision demandée.",
            color = Duo.textLight)
    }
    mine.forEach { assignment ->
        val linked = assignmentSession(assignment, sessions)
        // The card is clickable only when assignmentSession found a linked session; tapping it
        // opens that session.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White, RoundedCornerShape(12.dp))
                .border(2.dp, Duo.gray, RoundedCornerShape(12.dp))
                .clickable(enabled = linked != null) { linked?.let(onOpen) }
                .padding(10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = assignment.title,
                    color = Duo.text, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                val done = assignment.doneAtMillis
                val total = assignment.total
                // The score chip needs a completion time and a positive total, which also keeps
                // the division below from dividing by zero. A missing correct counts as 0. For
                // example, 7 correct out of 9 gives 700 / 9 = 77 with integer division.
                if (done != null && (total ?: 0) > 0) {
                    ScoreChip(100 * (assignment.correct ?: 0) / assignment.total!!)
                }
            }
            assignment.partsLabel()?.let {
                Text(text = "\ud83d\udcd6 $it",
                    color = Duo.blueDark, fontSize = 12.sp)
            }
            // Toutes les fois où cette demande a été faite : chaque tentative
            // se rouvre en détail.
            val attempts = assignmentAttempts(assignment, sessions)
            // The attempts row appears only from the second attempt on. Each entry opens its own
            // session, independently of the card-level link.
            if (attempts.size > 1) Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Faite ${attempts.size} fois :",
                    color = Duo.text, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold)
                // Entries follow the oldest-first order of assignmentAttempts: index 0 reads
                // "1re", index 1 reads "2e", and so on, each with that session's own score.
                attempts.forEachIndexed { index, session ->
                    Text(
                        text = (if (index == 0) "1re" else "${index + 1}e") +
                            " ${session.correct}/${session.total} ›",
                        color = Duo.blueDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Duo.grayLight)
                            .clickable { onOpen(session) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
            // The creator is appended only when non-blank, and the due day only when set.
            Text(
                text = "Demandée le ${formatDay(assignment.createdDay)}" +
                    (assignment.createdBy?.takeIf { it.isNotBlank() }?.let { " par $it" } ?: "") +
                    (assignment.dueDay?.let { " · pour le ${formatDay(it)}" } ?: ""),
                color = Duo.textLight,
                fontSize = 12.sp,
            )
            // A null doneAtMillis means the request is still to do. Otherwise the line shows the
            // completion time in the clock's UTC offset at that moment, the request's own stored
            // score, and a trailing arrow only when the card is tappable.
            val line = when (val moment = assignment.doneAtMillis) {
                null -> "⏳ À faire"
                else -> {
                    val prefix = if (assignment.isClosed)
                        "\ud83d\udd12 Clôturée · faite le "
                    else
                        "✅ Faite le "
                    "$prefix${
                        formatDateTime(moment, clock.utcOffsetMinutes(moment))
                    } · ${assignment.correct ?: 0}/${assignment.total ?: 0}" +
                        if (linked != null) " ›" else ""
                }
            }
            // The colour comes from isDone, which is read separately from the doneAtMillis that
            // chose the text.
            Text(text = line,
                color = if (assignment.isDone) Duo.greenDark else Duo.orange,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One tappable card per session. The caller decides whether the date is shown, since per-day
 * groups already carry it in their heading.
 */
@Composable
private fun SessionRow(
    session: SessionRecord,
    showDay: Boolean,
    attempt: String? = null,
    onOpen: () -> Unit,
) {
    val clock = LocalPlatform.current.clock
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(2.dp, Duo.gray, RoundedCornerShape(12.dp))
            .clickable(onClick = onOpen)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The attempt ordinal, when present, is appended to the display title after a middle
            // dot.
            Text(text = sessionDisplayTitle(session) +
                (attempt?.let { " · $it" } ?: ""),
                color = Duo.text, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
            sessionSubjectsLabel(session)?.let {
                Text(text = it, color = Duo.purpleDark,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            sessionPartsLabel(session)?.let {
                Text(text = "\ud83d\udcd6 $it", color = Duo.blueDark, fontSize = 12.sp)
            }
            val meta = buildString {
                // Without the day, only the text after the first " à " of the formatted date-time
                // is kept. If the format has no " à ", substringAfter returns the whole string.
                append(if (showDay) formatDateTime(session.atMillis, clock.utcOffsetMinutes(session.atMillis))
                else "à ${formatDateTime(session.atMillis, clock.utcOffsetMinutes(session.atMillis)).substringAfter(" à ")}")
                append(" · ${formatDuration(session.durationSec)}")
                // Shows the session's raw counts, while the right column shows its percentage
                // score.
                append(" · ${session.correct} justes sur ${session.total}")
            }
            Text(text = meta, color = Duo.textLight, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The percentage score is coloured by scoreColor according to its value.
            Text(text = "${session.score} %",
                color = scoreColor(session.score), fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold)
        }
        Text(
            text = " ›",
            color = Duo.grayDark,
            fontSize = 18.sp,
        )
    }
}

/** Titre affiché d'une séance : une leçon dont le titre ne commence pas par
 *  « Leçon » reçoit ce préfixe. */
fun sessionDisplayTitle(session: SessionRecord): String = when {
    // Only Lesson-kind sessions get the prefix. A title already starting with "Leçon" is kept as
    // is, so "Leçon 3" is never shown as "Leçon : Leçon 3".
    sessionKind(session) == SessionKind.Lesson && !session.title.startsWith("Leçon") ->
        "Leçon : ${session.title}"
    else -> session.title
}
