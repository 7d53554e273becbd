/*
 * Draws the child's side of the app: the home dashboard, then the subject, unit and theme-path
 * screens that lead down to a single lesson. Each screen reads completion, best scores, streak and
 * XP from the ProgressRepository, and reads subjects, lessons, exams, assignments and family
 * feature flags from Catalog. Navigation happens only through the callbacks, which receive string
 * ids (and a part index for split lessons). ThemePathScreen uses nodeStates to turn completion
 * into Done, Current or Locked nodes, and keeps dialog state for choosing a lesson part. The
 * private cards and chips at the end are shared by the screens above.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LessonRef
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.DuoProgressBar
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import fr.renvafen.revisions.ui.components.StatChip
import kotlinx.coroutines.launch

/**
 * Accueil de l'enfant : prochaine leçon, révision du jour, révisions demandées, contrôles,
 * matières de l'année et note globale. Les volets réglés par la famille
 * (`Catalog.familySettings`) n'apparaissent que s'ils sont activés.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChildHomeScreen(
    repository: ProgressRepository,
    onSubject: (String) -> Unit,
    onLesson: (String) -> Unit,
    onScan: () -> Unit,
    onDailyReview: () -> Unit,
    onAssignment: (String) -> Unit,
    onExamSession: (String) -> Unit,
    onAddExam: () -> Unit,
    onViewExams: (String) -> Unit,
    onReportCard: () -> Unit,
    onAllExams: () -> Unit,
    onChangeChild: () -> Unit,
    onHistory: () -> Unit,
) {
    val family = LocalFamily.current
    val sync = LocalSync.current
    // Today as an epoch day number, compared below against review, exam and assignment days.
    val today = LocalPlatform.current.clock.todayEpochDay()
    // À chaque arrivée sur l'accueil : ce qu'un parent a planifié depuis un autre appareil.
    LaunchedEffect(Unit) { sync.refreshAsync() }
    // Flags that show or hide the next-lesson, daily-review, global-score and report-card sections
    // on this screen.
    val features = Catalog.familySettings
    val progress = repository.progress
    val lessons = Catalog.allLessons

    ScrollColumn(Modifier.fillMaxSize(), Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // With no current child selected, a default emoji stands in for the avatar.
            Text(family.currentChild?.emoji ?: "🧒", fontSize = 40.sp)
            Spacer(Modifier.width(8.dp))
            Text("Salut ${family.currentChildName} !", Modifier.weight(1f), color = Duo.text,
                fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            StatChip("🔥", "${repository.currentStreak()}", Duo.orange)
            Spacer(Modifier.width(12.dp))
            StatChip("⭐", "${progress.xp}", Duo.goldText)
        }
        // Both arrangements space the chips 8dp apart, horizontally and between wrapped rows, so
        // the chips wrap on narrow screens.
        FlowRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.spacedBy(8.dp), Arrangement.spacedBy(8.dp)) {
            HomeChip("⇄ Changer", onChangeChild)
            HomeChip("🕘 Mes révisions", onHistory)
            HomeChip("📷 Scanner un cours", onScan)
        }

        // Prochaine leçon, ou le bandeau « tout est fait » / « scanne ton premier cours ».
        val next = repository.nextLesson(lessons)
        // The banner ignores features.nextLesson: it shows whenever there is no next lesson. A
        // pending lesson with the flag off shows nothing at all.
        if (next == null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center, content = lessonsDoneBanner)
        } else if (features.nextLesson) {
            // nextLessonDue may be null, and the card then leaves out its due-date line.
            NextLessonCard(next, repository.nextLessonDue(lessons), today) { onLesson(next.lesson.id) }
        }

        if (features.reviews) {
            // Only the count of exercises is used here. With 3 due, the card reads "3
            // exercice(s)…" and opens the review; with 0, onClick is null and the card only
            // informs.
            val due = ReviewPlanner.dailyReview(Catalog.subjects, progress, today).size
            Spacer(Modifier.height(12.dp))
            HomeCard(
                title = "🔁 Révision du jour",
                subtitle = if (due > 0) "$due exercice(s) à revoir aujourd'hui" else "Rien à revoir aujourd'hui 🎉",
                onClick = if (due > 0) onDailyReview else null,
            )
        }

        // Assignments are filtered by the current child id, and the section title appears only
        // when at least one is pending.
        val assignments = Catalog.pendingAssignments(family.currentChildId)
        if (assignments.isNotEmpty()) {
            SectionTitle("📌 Révisions demandées")
            // Each subtitle keeps only the pieces that exist, joined by " · ". For example, no
            // parts label, a due day, a blank createdBy and a note "x" gives "pour le <day> · x".
            assignments.forEach { a ->
                HomeCard(
                    title = a.title,
                    subtitle = listOfNotNull(
                        a.partsLabel()?.let { "📖 $it" },
                        a.dueDay?.let { "pour le ${formatDay(it)}" },
                        a.createdBy.takeIf { it.isNotBlank() }?.let { "demandée par $it" },
                        a.note.takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                    onClick = { onAssignment(a.id) },
                )
            }
        }

        // This title and the two chips after the loop always appear, even when no exam is
        // upcoming.
        SectionTitle("📅 Mes contrôles")
        // The subject is looked up in allSubjects by the exam's subjectId. If none matches, the
        // title falls back to the 📅 emoji.
        ReviewPlanner.upcoming(Catalog.exams, today).forEach { exam ->
            val subject = Catalog.allSubjects.firstOrNull { it.id == exam.subjectId }
            HomeCard(
                title = "${subject?.emoji ?: "📅"} ${exam.title}",
                subtitle = "${formatDay(exam.day)} · ${ReviewPlanner.daysUntilText(exam.day, today)}",
                onClick = { onViewExams(exam.id) },
            )
            // The revision-session button appears under an exam card only on days ReviewPlanner
            // marks as session days for that exam.
            if (ReviewPlanner.isExamSessionDue(exam, progress, today)) {
                DuoButton("▶ Séance de révision du jour", { onExamSession(exam.id) },
                    Modifier.padding(bottom = 8.dp), color = Duo.orange, shadowColor = Duo.orangeDark)
            }
        }
        FlowRow(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Arrangement.spacedBy(8.dp)) {
            HomeChip("📋 Tous mes contrôles", onAllExams)
            HomeChip("➕ Ajouter un contrôle", onAddExam)
        }

        SectionTitle("📚 Mes matières")
        // Each subject's lessons are flattened across all its units and themes. For example, 2
        // units with 3 and 4 lessons give total 7, and done counts the completed ones.
        Catalog.subjects.forEach { subject ->
            val ids = subject.units.flatMap { u -> u.themes.flatMap { t -> t.lessons.map { it.id } } }
            ProgressCard(
                badge = subject.emoji,
                title = subject.name,
                done = ids.count { repository.isCompleted(it) },
                total = ids.size,
                color = Color(subject.color),
                onClick = { onSubject(subject.id) },
            )
        }

        if (features.globalScore) {
            Spacer(Modifier.height(12.dp))
            // The global score card always receives a click handler, but it opens the report card
            // only when grades are enabled; otherwise the tap does nothing.
            GlobalScoreCard(progress, today, onOpen = { if (features.grades) onReportCard() })
        }
        if (features.grades) {
            Spacer(Modifier.height(12.dp))
            HomeCard("📊 Mon bulletin", "Mes notes et mes moyennes", onReportCard)
        }
    }
}

/** Une matière : ses chapitres, chacun avec les leçons faites. */
@Composable
fun SubjectScreen(
    subject: Subject,
    repository: ProgressRepository,
    onClose: () -> Unit,
    onUnit: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BackHeader("${subject.emoji} ${subject.name}", onClose)
        ScrollColumn(Modifier.fillMaxSize(), Modifier.padding(horizontal = 16.dp)) {
            // Each unit card counts the lessons of all its themes, the same way the home screen
            // counts per subject.
            subject.units.forEach { unit ->
                val ids = unit.themes.flatMap { t -> t.lessons.map { it.id } }
                ProgressCard(
                    badge = "${subject.unitLabel} ${unit.number}",
                    title = unit.title,
                    done = ids.count { repository.isCompleted(it) },
                    total = ids.size,
                    color = Color(subject.color),
                    onClick = { onUnit(unit.id) },
                )
            }
        }
    }
}

/** Un chapitre : ses thèmes, et la révision de tout le chapitre. */
@Composable
fun UnitScreen(
    subject: Subject,
    unit: CourseUnit,
    repository: ProgressRepository,
    onClose: () -> Unit,
    onTheme: (String) -> Unit,
    onPractice: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        BackHeader("${subject.unitLabel} ${unit.number} · ${unit.title}", onClose)
        ScrollColumn(Modifier.fillMaxSize(), Modifier.padding(horizontal = 16.dp)) {
            // At theme level the lessons are counted directly, with no flattening needed.
            unit.themes.forEach { theme ->
                ProgressCard(
                    badge = theme.emoji,
                    title = theme.name,
                    done = theme.lessons.count { repository.isCompleted(it.id) },
                    total = theme.lessons.size,
                    color = Color(theme.color),
                    onClick = { onTheme(theme.id) },
                )
            }
            Spacer(Modifier.height(12.dp))
            // Practice covers the whole unit; this screen does not pass which unit, so the
            // onPractice caller must already know it.
            DuoButton("🎯 Réviser tout le chapitre", onPractice, color = Duo.blue, shadowColor = Duo.blueDark)
        }
    }
}

/**
 * Le chemin d'un thème : ses leçons dans l'ordre, faites, en cours ou verrouillées, puis le
 * trophée. Une leçon de plusieurs fiches propose la leçon entière ou une seule partie.
 */
@Composable
fun ThemePathScreen(
    subject: Subject,
    unit: CourseUnit,
    theme: CourseTheme,
    repository: ProgressRepository,
    onClose: () -> Unit,
    onLesson: (String) -> Unit,
    onLessonPart: (String, Int) -> Unit,
    onPractice: () -> Unit,
) {
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()
    // Index of the part being prepared, or null when nothing is in progress. While it is non-null,
    // every part card in the dialog is disabled.
    val preparing = remember { mutableStateOf<Int?>(null) }
    // The lesson whose part-choice dialog is open; null keeps the dialog hidden.
    var partsOf by remember { mutableStateOf<Lesson?>(null) }
    // Recomputed on each recomposition from the repository, so states follow completion changes
    // whenever this screen recomposes.
    val states = nodeStates(theme.lessons) { repository.isCompleted(it) }

    Column(Modifier.fillMaxSize()) {
        BackHeader("${theme.emoji} ${theme.name}", onClose)
        ScrollColumn(
            Modifier.fillMaxSize(),
            Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("${subject.emoji} ${subject.name} · ${subject.unitLabel} ${unit.number}",
                color = Duo.textLight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // states[i] lines up with lesson i because nodeStates maps over this same list.
            theme.lessons.forEachIndexed { i, lesson ->
                val state = states[i]
                // Le chemin serpente : chaque nœud est décalé d'un cran.
                val shift = listOf(0, 50, 70, 50, 0, -50, -70, -50)[i % 8]
                // The offset follows an eight-step zigzag keyed on the index. For example, lesson
                // 9 gives 9 % 8 = 1, so it is shifted 50dp to the right.
                LessonNode(
                    lesson = lesson,
                    state = state,
                    best = repository.bestScore(lesson.id),
                    color = Color(theme.color),
                    shadow = Color(theme.shadow),
                    modifier = Modifier.offset(x = shift.dp),
                ) {
                    // A lesson with more than one theory card opens the part dialog; a single-card
                    // lesson starts at once.
                    if (lesson.theory.size > 1) partsOf = lesson else onLesson(lesson.id)
                }
            }
            // The trophy turns gold only when every node is Done. An empty lesson list also counts
            // as all done and shows gold.
            Box(
                Modifier.padding(16.dp).size(72.dp).clip(CircleShape)
                    .background(if (states.all { it == NodeState.Done }) Duo.gold else Duo.gray),
                contentAlignment = Alignment.Center,
                content = trophyIcon,
            )
            DuoButton("🎯 Réviser tout le thème", onPractice, color = Duo.blue, shadowColor = Duo.blueDark)
        }
    }

    // The dialog has no confirm action. Dismissing it or pressing cancel clears partsOf, which
    // closes it.
    partsOf?.let { lesson ->
        AlertDialog(
            onDismissRequest = { partsOf = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { partsOf = null }, content = childCancelButtonText) },
            title = { Text(lesson.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Starting the whole lesson closes the dialog before navigating.
                    HomeCard("▶ Toute la leçon", "${lesson.theory.size} parties", { partsOf = null; onLesson(lesson.id) })
                    // The card at the chosen index shows "Préparation…", and the others keep an
                    // empty subtitle that HomeCard hides.
                    lesson.theory.forEachIndexed { i, card ->
                        HomeCard(
                            title = "Partie ${i + 1} : ${card.title}",
                            subtitle = if (preparing.value == i) "Préparation…" else "",
                            onClick = if (preparing.value != null) null else {
                                {
                                    // Setting preparing before launching recomposes every part
                                    // card with onClick null, so a second part cannot start while
                                    // one is being prepared.
                                    preparing.value = i
                                    scope.launch {
                                        // prepareLessonPart receives the lesson, the part index i,
                                        // the sync object and the preparing state. Its callback
                                        // closes the dialog and forwards the lesson id with the
                                        // part number it is given.
                                        prepareLessonPart(lesson, { part -> partsOf = null; onLessonPart(lesson.id, part) }, i, sync, preparing)
                                    }
                                }
                            },
                        )
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}

/** État de chaque leçon d'un thème : faite, la première pas encore faite, puis verrouillée. */
internal fun nodeStates(lessons: List<Lesson>, isCompleted: (String) -> Boolean): List<NodeState> {
    // Index of the first lesson not yet completed, or -1 when all are done, in which case no node
    // is Current.
    val current = lessons.indexOfFirst { !isCompleted(it.id) }
    // Completion wins over position. For example, [done, not, done, not] gives Done, Current,
    // Done, Locked, because only the first incomplete lesson is Current.
    return lessons.mapIndexed { i, lesson ->
        when {
            isCompleted(lesson.id) -> NodeState.Done
            i == current -> NodeState.Current
            else -> NodeState.Locked
        }
    }
}

/** Un nœud du chemin : rond coloré selon son état, titre dessous ; verrouillé, il ne s'ouvre pas. */
@Composable
private fun LessonNode(
    lesson: Lesson,
    state: NodeState,
    best: Int?,
    color: Color,
    shadow: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The modifier order pads the outside, clips to rounded corners, then adds the click area and
    // inner padding, so the ripple fills the rounded shape. Locked nodes cannot be tapped.
    Column(
        modifier.padding(vertical = 8.dp).clip(RoundedCornerShape(16.dp))
            .clickable(enabled = state != NodeState.Locked, onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle gets no click handler of its own; taps are handled by the surrounding Column.
        Pressable(
            onClick = null,
            modifier = Modifier.size(72.dp),
            color = when (state) {
                NodeState.Done -> Duo.gold
                NodeState.Current -> color
                NodeState.Locked -> Duo.gray
            },
            shadowColor = when (state) {
                NodeState.Done -> Duo.goldText
                NodeState.Current -> shadow
                NodeState.Locked -> Duo.grayDark
            },
            shape = CircleShape,
            depth = 6.dp,
        ) {
            Text(
                when (state) {
                    NodeState.Done -> "✓"
                    NodeState.Current -> "▶"
                    NodeState.Locked -> "🔒"
                },
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        Text(lesson.title, color = if (state == NodeState.Locked) Duo.grayDark else Duo.text,
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The score line shows only when the repository has a best score for this lesson.
        if (best != null) Text("Meilleur score : $best %", color = Duo.textLight, fontSize = 12.sp)
    }
}

/** La prochaine leçon, avec son échéance si un parent en a fixé une. */
@Composable
private fun NextLessonCard(next: LessonRef, dueDay: Long?, today: Long, onStart: () -> Unit) {
    // The card takes the next lesson's theme colour as its background.
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp))
            .background(Color(next.theme.color)).padding(16.dp),
    ) {
        Text("PROCHAINE LEÇON", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        Text(next.lesson.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text("${next.subject.emoji} ${next.subject.name} · ${next.theme.emoji} ${next.theme.name}",
            color = Color.White, fontSize = 14.sp)
        dueDay?.let {
            // A due day on or before today shows as "aujourd'hui", so a lesson due yesterday also
            // reads "today" rather than a past date.
            Text("📅 À faire pour ${if (it <= today) "aujourd'hui" else formatDay(it)}",
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // A white button whose text and shadow use the theme's shadow colour stands out against
        // the coloured card.
        DuoButton("Continuer", onStart, color = Color.White, shadowColor = Color(next.theme.shadow),
            textColor = Color(next.theme.shadow))
    }
}

/** Carte d'une entrée de l'accueil ; sans [onClick], elle ne fait qu'informer. */
@Composable
private fun HomeCard(title: String, subtitle: String, onClick: (() -> Unit)?) {
    // A null onClick is passed on to Pressable unchanged; per the doc above, such a card only
    // informs.
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        borderColor = Duo.gray, contentAlignment = Alignment.CenterStart) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = Duo.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // Blank subtitles are skipped, so callers can pass "" to get a title-only card.
            if (subtitle.isNotBlank()) Text(subtitle, color = Duo.textLight, fontSize = 13.sp)
        }
    }
}

/** Petit bouton arrondi de l'accueil. */
@Composable
private fun HomeChip(label: String, onClick: () -> Unit) {
    // Clipping before background and clickable gives both the pill shape, and the padding applied
    // after them keeps the whole chip tappable.
    Text(label, Modifier.clip(RoundedCornerShape(50)).background(Duo.grayLight).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp), color = Duo.blueDark, fontSize = 13.sp,
        fontWeight = FontWeight.Bold)
}

/** Carte d'une matière, d'un chapitre ou d'un thème : leçons faites sur le total. */
@Composable
private fun ProgressCard(badge: String, title: String, done: Int, total: Int, color: Color, onClick: () -> Unit) {
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        borderColor = Duo.gray, contentAlignment = Alignment.CenterStart) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(badge, color = color, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Duo.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("$done / $total leçons", color = Duo.textLight, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // A total of 0 gives an empty bar instead of dividing by zero. For example, done 3
                // of total 4 fills 0.75 of the bar.
                DuoProgressBar(if (total == 0) 0f else done.toFloat() / total, color = color, height = 10.dp)
            }
            Text("›", fontSize = 30.sp, color = Duo.grayDark)
        }
    }
}
