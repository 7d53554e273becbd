package fr.renvafen.revisions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.ui.screens.AddAssignmentScreen
import fr.renvafen.revisions.ui.screens.AddExamScreen
import fr.renvafen.revisions.ui.screens.AdminScreen
import fr.renvafen.revisions.ui.screens.AllExamsScreen
import fr.renvafen.revisions.ui.screens.ChildHomeScreen
import fr.renvafen.revisions.ui.screens.ExamDetailScreen
import fr.renvafen.revisions.ui.screens.FamilyScreen
import fr.renvafen.revisions.ui.screens.HistoryScreen
import fr.renvafen.revisions.ui.screens.LessonDetailScreen
import fr.renvafen.revisions.ui.screens.ManageScreen
import fr.renvafen.revisions.ui.screens.ParentDashboardScreen
import fr.renvafen.revisions.ui.screens.ProfileScreen
import fr.renvafen.revisions.ui.screens.ReportCardScreen
import fr.renvafen.revisions.ui.screens.ScanScreen
import fr.renvafen.revisions.ui.screens.SecurityScreen
import fr.renvafen.revisions.ui.screens.SetupScreen
import fr.renvafen.revisions.ui.screens.SubjectScreen
import fr.renvafen.revisions.ui.screens.ThemePathScreen
import fr.renvafen.revisions.ui.screens.UnitScreen
import fr.renvafen.revisions.ui.screens.YearsScreen
import fr.renvafen.revisions.ui.screens.partsLabel

// Draws the screen for the current Screen and wires its callbacks to the navigator.
@Composable
private fun ScreenContent(
    screen: Screen,
    navigator: Navigator,
    repository: ProgressRepository,
    syncRepository: SyncRepository,
    onModeChange: (Boolean) -> Unit,
) {
    val platform = platform()
    val family = LocalFamily.current
    // Read once per composition and captured by the add-exam callbacks below, so they use the
    // child selected when this screen was drawn.
    val currentChildName = family.currentChildName
    when (screen) {
        // Order matters: leave parent mode, select the child, then enable reminders for that child
        // id before showing the child home.
        Screen.Profiles -> ProfileScreen(
            onChild = { childId ->
                onModeChange(false)
                family.select(childId)
                platform.reminders.enable(childId)
                navigator.push(Screen.ChildHome)
            },
            onParent = {
                onModeChange(true)
                navigator.push(Screen.Parent)
            },
        )
        // Changing child resets the stack to Profiles. Back from the profile picker then cannot
        // return to the previous child's screens.
        Screen.ChildHome -> ChildHomeScreen(
            repository = repository,
            onSubject = { navigator.push(Screen.SubjectDetail(it)) },
            onLesson = { navigator.push(Screen.LessonPlay(it)) },
            onScan = { navigator.push(Screen.Scan) },
            onDailyReview = { navigator.push(Screen.DailyReview) },
            onAssignment = { navigator.push(Screen.AssignmentSession(it)) },
            onExamSession = { navigator.push(Screen.ExamSession(it)) },
            onAddExam = { childHomeAddExam(navigator, currentChildName) },
            onViewExams = { navigator.push(Screen.ExamDetail(it)) },
            onReportCard = { navigator.push(Screen.ReportCard) },
            onAllExams = { navigator.push(Screen.AllExams) },
            onChangeChild = { navigator.resetTo(Screen.Profiles) },
            onHistory = { navigator.push(Screen.MyHistory) },
        )
        Screen.Parent -> ParentDashboardScreen(
            repository = repository,
            onScan = { navigator.push(Screen.Scan) },
            onManage = { navigator.push(Screen.Manage) },
            onAddExam = { navigator.push(Screen.AddExam("Parent")) },
            onViewExams = { navigator.push(Screen.ExamDetail(it)) },
            onSettings = { navigator.push(Screen.Settings) },
            onReportCard = { navigator.push(Screen.ReportCard) },
            onAllExams = { navigator.push(Screen.AllExams) },
            onFamily = { navigator.push(Screen.Family) },
            onSecurity = { navigator.push(Screen.Security) },
            onYears = { navigator.push(Screen.Years) },
            onDailyReview = { navigator.push(Screen.DailyReview) },
            onLesson = { navigator.push(Screen.LessonPlay(it)) },
            onAddAssignment = { navigator.push(Screen.AddAssignment()) },
            onEditAssignment = { navigator.push(Screen.AddAssignment(it)) },
            onAssignment = { navigator.push(Screen.AssignmentSession(it)) },
            onHistory = { navigator.push(Screen.History) },
            onChangeChild = { navigator.resetTo(Screen.Profiles) },
        )
        // On save the settings screen is popped first, then a refresh is started without waiting
        // for it.
        Screen.Settings -> {
            val settings = LocalSettings.current
            SetupScreen(
                settings = settings,
                onSaved = {
                    navigator.back()
                    syncRepository.refreshAsync()
                },
                onClose = navigator::back,
                onAdmin = { navigator.push(Screen.Admin) },
            )
        }
        Screen.Admin -> AdminScreen(onClose = navigator::back)
        Screen.Family -> FamilyScreen(
            onClose = navigator::back,
            onSecurity = { navigator.push(Screen.Security) },
        )
        Screen.Security -> SecurityScreen(onClose = navigator::back)
        Screen.Years -> YearsScreen(onClose = navigator::back)
        Screen.History -> HistoryScreen(onClose = navigator::back)
        // Same screen as the parent history, with `isKid = true` for the child's own view.
        Screen.MyHistory -> HistoryScreen(onClose = navigator::back, isKid = true)
        is Screen.AddAssignment -> AddAssignmentScreen(
            createdBy = LocalFamily.current.currentParentName,
            onClose = navigator::back,
            editId = screen.lessonId,
        )
        is Screen.AssignmentSession -> {
            // The same day value is passed to the exercise builder, so the assignment's planning
            // uses the date of composition.
            val todayEpochDay = platform.clock.todayEpochDay()
            val assignment = Catalog.assignments.firstOrNull { it.id == screen.id }
            if (assignment == null) {
                // An unknown assignment id pops this screen from an effect, so `back()` runs once
                // after composition instead of during it. Nothing is drawn meanwhile.
                LaunchedEffect(Unit) { navigator.back() }
            } else PlaySession(
                sessionKey = "assignment:${assignment.id}",
                dailyCount = 7,
                theoryOnly = emptyList(),
                language = "en-GB",
                build = { assignmentExercises(assignment, repository, todayEpochDay) },
                label = "Révision demandée : " + assignment.title + (assignment.partsLabel()?.let { " — $it" } ?: ""),
                lessonId = null,
                examId = null,
                navigator = navigator,
                repository = repository,
                syncRepository = syncRepository,
                onFinish = { correct, total -> finishAssignment(syncRepository, assignment, platform, correct, total) },
                assignmentId = assignment.id,
            )
        }
        Screen.ReportCard -> ReportCardScreen(
            onClose = navigator::back,
            onExam = { navigator.push(Screen.ExamDetail(it)) },
            onAllExams = { navigator.push(Screen.AllExams) },
        )
        Screen.AllExams -> AllExamsScreen(
            progress = repository.progress,
            onClose = navigator::back,
            onExam = { navigator.push(Screen.ExamDetail(it)) },
            onAddExam = { allExamsAddExam(navigator, currentChildName) },
        )
        Screen.Manage -> ManageScreen(
            onClose = navigator::back,
            onUpdate = { navigator.push(Screen.UpdateLesson(it)) },
            onExplore = { navigator.push(Screen.LessonDetail(it)) },
        )
        is Screen.LessonDetail -> LessonDetailScreen(
            lessonId = screen.lessonId,
            onClose = navigator::back,
            onEdit = { lessonDetailEdit(navigator, screen) },
        )
        is Screen.UpdateLesson -> ScanScreen(
            onClose = navigator::back,
            onComplete = { navigator.replace(Screen.ThemePath(it)) },
            updateLessonId = screen.lessonId,
        )
        // On completion the scanner is replaced by the theme path rather than pushed over. Back
        // from the theme then skips the scanner.
        Screen.Scan -> ScanScreen(onClose = navigator::back, onComplete = { navigator.replace(Screen.ThemePath(it)) })
        is Screen.SubjectDetail -> SubjectScreen(
            subject = Catalog.subject(screen.id),
            repository = repository,
            onClose = navigator::back,
            onUnit = { navigator.push(Screen.UnitDetail(it)) },
        )
        is Screen.UnitDetail -> {
            // The lookup returns the subject with the unit so the screen can show both without a
            // second search.
            val (subject, unit) = Catalog.unit(screen.id)
            UnitScreen(
                subject = subject,
                unit = unit,
                repository = repository,
                onClose = navigator::back,
                onTheme = { navigator.push(Screen.ThemePath(it)) },
                onPractice = { unitPractice(navigator, unit) },
            )
        }
        is Screen.ThemePath -> {
            // Returns the theme together with its unit and subject, all three passed on to the
            // screen.
            val (subject, unit, theme) = Catalog.theme(screen.id)
            ThemePathScreen(
                subject = subject,
                unit = unit,
                theme = theme,
                repository = repository,
                onClose = navigator::back,
                onLesson = { navigator.push(Screen.LessonPlay(it)) },
                onLessonPart = { lessonId, part -> navigator.push(Screen.LessonPlay(lessonId, part)) },
                onPractice = { themePractice(navigator, theme) },
            )
        }
        is Screen.LessonPlay -> {
            // Standalone : tout le cours d'une leçon d'un coup. En parcours, une leçon longue
            // est découpée en plusieurs sessions — `part` choisit la fiche à jouer et limite
            // les exercices à cette fiche.
            val ref = Catalog.lesson(screen.id)
            // An out-of-range part index gives null here, so the session falls back to the full
            // lesson: all theory, no scope, and no part suffix in the key or label.
            val part = screen.part?.let { ref.lesson.theory.getOrNull(it) }
            // The scope map limits the planned exercises to the one chosen sheet, and is built
            // only when `part` resolved. A non-null `part` implies `screen.part` is non-null, so
            // the `!!` cannot fail there. With an empty map the whole lesson is planned.
            val planScope = if (part != null) mapOf(ref.lesson.id to listOf(screen.part!!)) else emptyMap()
            PlaySession(
                sessionKey = "lesson:${ref.lesson.id}" + (screen.part?.let { ":$it" } ?: ""),
                dailyCount = 7,
                theoryOnly = if (part != null) listOf(part) else ref.lesson.theory,
                language = ref.subject.language,
                build = {
                    ReviewPlanner.forLevel(
                        ReviewPlanner.keyedExercises(Catalog.subjects, listOf(ref.lesson.id), planScope),
                        repository.progress.level,
                    )
                },
                label = ref.lesson.title + (part?.let { " · ${it.title}" } ?: ""),
                lessonId = ref.lesson.id,
                examId = null,
                navigator = navigator,
                repository = repository,
                syncRepository = syncRepository,
            )
        }
        is Screen.Practice -> {
            // Keyed on `screen` so the catalog lookups and the flattening of lesson ids run once
            // per Practice screen, not on every recomposition. A unit gathers lessons across all
            // its themes, so unit 3 with two themes of 2 and 3 lessons yields 5 ids.
            val practice = remember(screen) {
                if (screen.isUnit) {
                    val (subject, unit) = Catalog.unit(screen.scopeId)
                    // The title joins the subject's unit label and the unit number, e.g. "Unité"
                    // and 3 give "Unité 3".
                    Triple("${subject.unitLabel} ${unit.number}", unit.themes.flatMap { it.lessons.map { lesson -> lesson.id } }, subject.language)
                } else {
                    val (subject, _, theme) = Catalog.theme(screen.scopeId)
                    Triple(theme.name, theme.lessons.map { it.id }, subject.language)
                }
            }
            // The session draws up to 12 shuffled exercises from these lessons. It gives fewer
            // when the pool holds fewer than 12.
            val (scopeTitle, lessonIds, language) = practice
            PlaySession(
                sessionKey = "practice:${screen.scopeId}",
                dailyCount = 7,
                theoryOnly = emptyList(),
                language = language,
                build = {
                    ReviewPlanner.forLevel(
                        ReviewPlanner.keyedExercises(Catalog.subjects, lessonIds),
                        repository.progress.level,
                    ).shuffled().take(12)
                },
                label = "Révision : $scopeTitle",
                lessonId = null,
                examId = null,
                navigator = navigator,
                repository = repository,
                syncRepository = syncRepository,
            )
        }
        Screen.DailyReview -> {
            // The day is read at composition and goes into the session key. A review opened on a
            // later day gets a new key, while reopening on the same day reuses it.
            val todayEpochDay = platform.clock.todayEpochDay()
            PlaySession(
                sessionKey = "daily:$todayEpochDay",
                dailyCount = 1,
                theoryOnly = emptyList(),
                language = "en-GB",
                build = { ReviewPlanner.dailyReview(Catalog.subjects, repository.progress, todayEpochDay) },
                label = "Révision du jour",
                lessonId = null,
                examId = null,
                navigator = navigator,
                repository = repository,
                syncRepository = syncRepository,
            )
        }
        is Screen.ExamSession -> {
            // The key combines the exam id and the day, so each exam gets one session key per day.
            val todayEpochDay = platform.clock.todayEpochDay()
            // `screen.examId` must exist in `Catalog.exams`. `first` throws NoSuchElementException
            // when it does not.
            val exam = Catalog.exams.first { it.id == screen.examId }
            PlaySession(
                sessionKey = "exam:${exam.id}:$todayEpochDay",
                dailyCount = 1,
                theoryOnly = emptyList(),
                language = "en-GB",
                build = { examExercises(exam, repository, todayEpochDay) },
                label = "Préparation : " + exam.title,
                lessonId = null,
                examId = exam.id,
                navigator = navigator,
                repository = repository,
                syncRepository = syncRepository,
            )
        }
        is Screen.ExamDetail -> ExamDetailScreen(
            examId = screen.examId,
            progress = repository.progress,
            onClose = navigator::back,
            onStartSession = { examDetailStart(navigator, screen) },
            onEdit = { examDetailEdit(navigator, screen) },
        )
        is Screen.AddExam -> AddExamScreen(screen.createdBy, navigator::back, screen.editExamId)
    }
}
