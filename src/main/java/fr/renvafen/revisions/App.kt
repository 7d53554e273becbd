/*
 * Builds the root of the Compose UI. It creates the catalog-backed family, the settings and the
 * sync repository once, exposes them and the parent-mode flag through CompositionLocals, and
 * chooses between the setup, family-creation, pending, rejected-code and normal navigation views.
 * In the normal view, each Screen from the navigator is mapped to its composable, and that
 * composable's callbacks push, replace or pop navigator entries. Every study screen goes through
 * PlaySession, which either restores a saved snapshot after asking or draws a fresh exercise list,
 * then drives LessonPlayerScreen. recordPlayResult stores the outcome and starts a progress
 * upload. Parent mode is held as state in App and written back through an adapter in appContent;
 * it turns off snapshots and recording and turns on exercise replacement.
 */
package fr.renvafen.revisions

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory

import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.KeyedExercise
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.SessionItem
import fr.renvafen.revisions.data.SessionResumeStore
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.VariantMemory
import fr.renvafen.revisions.data.ping
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.resources.Res
import fr.renvafen.revisions.resources.forest_background
import fr.renvafen.revisions.ui.components.RevisionsTheme
import fr.renvafen.revisions.ui.components.AccessNotice
import fr.renvafen.revisions.ui.components.UpdateBanner
import fr.renvafen.revisions.ui.screens.AddAssignmentScreen
import fr.renvafen.revisions.ui.screens.AddExamScreen
import fr.renvafen.revisions.ui.screens.AdminScreen
import fr.renvafen.revisions.ui.screens.AllExamsScreen
import fr.renvafen.revisions.ui.screens.ChildHomeScreen
import fr.renvafen.revisions.ui.screens.CreateFamilyScreen
import fr.renvafen.revisions.ui.screens.ExamDetailScreen
import fr.renvafen.revisions.ui.screens.FamilyPendingScreen
import fr.renvafen.revisions.ui.screens.FamilyScreen
import fr.renvafen.revisions.ui.screens.HistoryScreen
import fr.renvafen.revisions.ui.screens.LessonDetailScreen
import fr.renvafen.revisions.ui.screens.ManageScreen
import fr.renvafen.revisions.ui.screens.LessonPlayerScreen
import fr.renvafen.revisions.ui.screens.LessonTheory
import fr.renvafen.revisions.ui.screens.ParentDashboardScreen
import fr.renvafen.revisions.ui.screens.ProfileScreen
import fr.renvafen.revisions.ui.screens.ReportCardScreen
import fr.renvafen.revisions.ui.screens.ResumeChoiceScreen
import fr.renvafen.revisions.ui.screens.ScanScreen
import fr.renvafen.revisions.ui.screens.SecurityScreen
import fr.renvafen.revisions.ui.screens.SetupScreen
import fr.renvafen.revisions.ui.screens.SubjectScreen
import fr.renvafen.revisions.ui.screens.ThemePathScreen
import fr.renvafen.revisions.ui.screens.UnitScreen
import fr.renvafen.revisions.ui.screens.YearsScreen
import fr.renvafen.revisions.ui.screens.partsLabel
import org.jetbrains.compose.resources.painterResource

/**
 * Vrai quand le mode parent est actif.
 */
val LocalParentMode = staticCompositionLocalOf { false }

/**
 * Point d'entrée de l'UI : déclare les dépendances via CompositionLocal (plateforme,
 * synchro, réglages, mode parent, famille) pour les mettre à disposition de tous les écrans.
 */
@Composable
fun App(platform: Platform, navigator: Navigator) {
    // On installe le fetcher réseau Ktor pour télécharger les images via HTTP/HTTPS.
    val ktorLoaderFactory = remember {
        { context: Context ->
            ImageLoader.Builder(context)
                .components { add(KtorNetworkFetcherFactory(), Uri::class) }
                .build()
        }
    }
    // The factory lambda is remembered, so the same object is handed to Coil on every
    // recomposition instead of a new lambda each time.
    setSingletonImageLoaderFactory(ktorLoaderFactory)

    // Catalog.init runs on the platform store before the Family is built from that same store.
    // Because both calls sit inside remember, they run once while App stays in the composition.
    val family = remember { Catalog.init(platform.store); Family(platform.store, platform.clock) }
    // Settings are read from the platform store and config and are shared by the setup screens,
    // the backend config provider and the branch selection in AppBody.
    val settings = remember { AppSettings(platform.store, platform.config) }
    // configProvider is a lambda, so each backend call reads settings.config at that moment. Edits
    // made in the setup screens reach the backend without rebuilding the repository. Both failure
    // callbacks only write flags on settings, and AppBody turns those flags into the pending or
    // rejected-code views.
    val repository = remember {
        // Code famille refusé ou famille inactive : on le signale aux réglages.
        val backend = Backend(
            configProvider = { settings.config },
            onBadFamilyCode = { settings.familyCodeRejected = true },
            onFamilyInactive = { settings.familyInactive = it },
        )
        // The trailing callback reschedules the platform reminders. SyncRepository decides when to
        // invoke it.
        SyncRepository(backend, family) { platform.reminders.reschedule() }
    }
    // Une fois la configuration complète : rafraîchissement puis ping de l'appareil.
    LaunchedEffect(settings.isComplete) {
        // The effect restarts each time isComplete changes. When the value flips back to false,
        // the restarted effect does nothing. The refresh and the ping therefore run only on the
        // first composition with a complete configuration, or on a false-to-true transition.
        if (settings.isComplete) {
            repository.refreshAsync()
            // Silencieux : best-effort, une panne ne doit jamais bloquer l'élève.
            runCatching {
                // The platform label is "android" whenever an installUpdate hook exists and "web"
                // otherwise. A blank appVersion is sent as "web", so the ping never carries an
                // empty version.
                repository.ping(
                    platform.store,
                    platform = if (platform.installUpdate != null) "android" else "web",
                    version = platform.appVersion.ifBlank { "web" },
                )
            }
        }
    }

    // Mode parent : état local, diffusé via LocalParentMode.
    var parentMode by remember { mutableStateOf(false) }
    var updateChecksAllowed by remember { mutableStateOf(false) }

    // LocalParentMode is a static composition local. Changing parentMode therefore recomposes the
    // whole provided subtree, which lets every screen and PlaySession see the new mode at once.
    CompositionLocalProvider(
        LocalPlatform provides platform,
        LocalSync provides repository,
        LocalSettings provides settings,
        LocalParentMode provides parentMode,
        LocalFamily provides family,
    ) {
        RevisionsTheme {
            Surface(Modifier.fillMaxSize(), color = Color.White) {
                // Plain values plus setter lambdas are passed down, so appContent can rebuild a
                // MutableState view over App's own state without owning it.
                appContent(
                    navigator, settings, repository, family,
                    parentMode, { parentMode = it },
                    updateChecksAllowed, { updateChecksAllowed = it },
                )
            }
        }
    }
}

/**
 * Contenu sous les CompositionLocal : garde l'état « création de famille » et relie le drapeau
 * de mode parent des écrans à [setParentMode], pour que LocalParentMode suive.
 */
@Composable
fun appContent(
    navigator: Navigator,
    settings: AppSettings,
    repository: SyncRepository,
    family: Family,
    parentMode: Boolean,
    setParentMode: (Boolean) -> Unit,
    updateChecksAllowed: Boolean,
    setUpdateChecksAllowed: (Boolean) -> Unit,
) {
    // Remembered here, so the choice between SetupScreen and CreateFamilyScreen survives
    // recompositions of appContent.
    val showSetupState = remember { mutableStateOf(false) }
    // A fresh adapter object is built on every recomposition. Its getter returns the parentMode
    // captured in this composition, and its setter forwards to App's state. Screens that write the
    // flag therefore change the value that LocalParentMode provides. component1 and component2 let
    // callers destructure the adapter into a value and a setter.
    val screenFlagState = object : MutableState<Boolean> {
        override var value: Boolean
            get() = parentMode
            set(value) = setParentMode(value)
        override fun component1(): Boolean = value
        override fun component2(): (Boolean) -> Unit = setParentMode
    }
    // AppBody receives the adapter as an ordinary MutableState and needs no knowledge of where the
    // flag is stored.
    AppBody(settings, navigator, repository, showSetupState, family, screenFlagState)
}

@Composable
private fun AppBody(
    settings: AppSettings,
    navigator: Navigator,
    repository: SyncRepository,
    showSetupState: MutableState<Boolean>,
    family: Family,
    screenFlagState: MutableState<Boolean>
) {
    // The delegated var reads and writes showSetupState.value, so assignments in the callbacks
    // below change the remembered state.
    var showSetup by showSetupState
    // The cropped background fills the whole window. The inner box caps content at 640dp wide and
    // keeps it inside safeDrawingPadding, so system bars and cutouts do not cover it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Image(
            painter = painterResource(Res.drawable.forest_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            Modifier.fillMaxHeight().widthIn(max = 640.dp).fillMaxWidth().safeDrawingPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order sets priority. An incomplete configuration wins over everything. A
            // non-null familyInactive then wins over a rejected code. Only when none of these hold
            // does navigation show. For example, a complete configuration that is both inactive
            // and rejected shows FamilyPendingScreen.
            when {
                !settings.isComplete -> {
                    if (showSetup) {
                        // The first callback cancels back to SetupScreen. The second hides the
                        // creation form, sets familyInactive to a non-null value and resets
                        // navigation to Profiles. As soon as isComplete is true, the pending
                        // branch is taken before any profile is shown.
                        CreateFamilyScreen(settings, { showSetup = false }, {
                            showSetup = false
                            settings.familyInactive = "family_pending"
                            navigator.resetTo(Screen.Profiles)
                        })
                    } else {
                        // Finishing setup clears the back stack down to Profiles. Asking to create
                        // a family flips showSetup, so the next composition shows
                        // CreateFamilyScreen.
                        SetupScreen(settings, onDone = { navigator.resetTo(Screen.Profiles) }, onCreateFamily = { showSetup = true })
                    }
                }
                settings.familyInactive != null -> {
                    // On activation, navigation restarts at Profiles and a refresh is started. The
                    // branch itself stays selected until something sets familyInactive back to
                    // null.
                    FamilyPendingScreen(settings, onActive = { navigator.resetTo(Screen.Profiles); repository.refreshAsync() })
                }
                settings.familyCodeRejected -> {
                    // This reuses SetupScreen with an explanatory notice and no family-creation
                    // option. A successful entry restarts navigation and refreshes data.
                    SetupScreen(
                        settings = settings,
                        onDone = { navigator.resetTo(Screen.Profiles); repository.refreshAsync() },
                        notice = "Le code famille a été changé. Demandez le nouveau code à un parent (Espace parents → Sécurité) et saisissez-le ci-dessous."
                    )
                }
                else -> {
                    Column(Modifier, Arrangement.Top, Alignment.Start) {
                        // The banner and the notice sit above the animated area, and weight(1f)
                        // gives all remaining height to the current screen.
                        UpdateBanner(serverUrl = settings.config.supabaseUrl)
                        AccessNotice()
                        // The content lambda uses its screen parameter rather than
                        // navigator.current. During the crossfade, the outgoing screen keeps
                        // drawing its own content while the incoming one fades in.
                        AnimatedContent(
                            targetState = navigator.current,
                            modifier = Modifier.weight(1f),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "screen"
                        ) { screen ->
                            ScreenContent(screen, navigator, family.current, repository) { value -> screenFlagState.value = value }
                        }
                    }
                }
            }
        }
    }
}

// Draws the screen for the current Screen and wires its callbacks to the navigator.
@Composable
private fun ScreenContent(
    screen: Screen,
    navigator: Navigator,
    repository: ProgressRepository,
    syncRepository: SyncRepository,
    onModeChange: (Boolean) -> Unit,
) {
    // The platform is read from LocalPlatform once per composition, and the callbacks below
    // capture it.
    val platform = platform()
    val family = LocalFamily.current
    // The child name is read once here. It becomes the creator of exams added from the child
    // views, whereas the parent dashboard passes "Parent".
    val currentChildName = family.currentChildName
    when (screen) {
        // Choosing a child first clears parent mode, then selects that child in the family,
        // enables reminders for that child id, and pushes the child home. Choosing the parent sets
        // the mode before pushing the dashboard.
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
        // Every child action only pushes a new entry, except onChangeChild, which clears the stack
        // back to Profiles.
        Screen.ChildHome -> ChildHomeScreen(
            repository = repository,
            onSubject = { navigator.push(Screen.SubjectDetail(it)) },
            onLesson = { navigator.push(Screen.LessonPlay(it)) },
            onScan = { navigator.push(Screen.Scan) },
            onDailyReview = { navigator.push(Screen.DailyReview) },
            onAssignment = { navigator.push(Screen.AssignmentSession(it)) },
            onExamSession = { navigator.push(Screen.ExamSession(it)) },
            onAddExam = { openAddExam(navigator, currentChildName) },
            onViewExams = { navigator.push(Screen.ExamDetail(it)) },
            onReportCard = { navigator.push(Screen.ReportCard) },
            onAllExams = { navigator.push(Screen.AllExams) },
            onChangeChild = { navigator.resetTo(Screen.Profiles) },
            onHistory = { navigator.push(Screen.MyHistory) },
        )
        // AddAssignment with no argument opens an empty form, while onEditAssignment passes an id
        // and opens the same screen in edit mode.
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
            onExplore = { navigator.push(Screen.LessonDetail(it)) },
        )
        // The same SetupScreen used for first setup serves as the settings view here, with back
        // and admin entries. Saving pops this entry and then starts a refresh with the new
        // configuration.
        Screen.Settings -> {
            val settings = LocalSettings.current
            SetupScreen(
                settings = settings,
                onDone = {
                    navigator.back()
                    syncRepository.refreshAsync()
                },
                onBack = navigator::back,
                onAdmin = { navigator.push(Screen.Admin) },
            )
        }
        Screen.Admin -> AdminScreen(onClose = navigator::back)
        Screen.Family -> FamilyScreen(
            onBack = navigator::back,
            onSecurity = { navigator.push(Screen.Security) },
        )
        Screen.Security -> SecurityScreen(onBack = navigator::back)
        Screen.Years -> YearsScreen(onClose = navigator::back)
        Screen.History -> HistoryScreen(onBack = navigator::back)
        // Same screen as the parent history, with `forChild = true` for the child's own view.
        Screen.MyHistory -> HistoryScreen(onBack = navigator::back, forChild = true)
        is Screen.AddAssignment -> AddAssignmentScreen(
            createdBy = LocalFamily.current.currentParentName,
            onClose = navigator::back,
            editId = screen.lessonId,
        )
        is Screen.AssignmentSession -> {
            // Today's epoch day is read once per composition and handed to the session builder for
            // this assignment.
            val todayEpochDay = platform.clock.todayEpochDay()
            val assignment = Catalog.assignments.firstOrNull { it.id == screen.id }
            // When no assignment matches the id, the screen pops itself. LaunchedEffect(Unit)
            // makes that pop run once rather than on every recomposition. Otherwise the resume key
            // is unique per assignment, snapshots stay valid for 7 days, and the title gains a " —
            // parts" suffix only when partsLabel is non-null.
            if (assignment == null) {
                LaunchedEffect(Unit) { navigator.back() }
            } else PlaySession(
                resumeKey = "assignment:${assignment.id}",
                maxAgeDays = 7,
                theory = emptyList(),
                language = "en-GB",
                fresh = { assignmentSession(assignment, repository, todayEpochDay) },
                title = "Révision demandée : " + assignment.title + (assignment.partsLabel()?.let { " — $it" } ?: ""),
                lessonId = null,
                examId = null,
                navigator = navigator,
                repo = repository,
                sync = syncRepository,
                onDone = { correct, total -> completeAssignment(syncRepository, assignment, platform, correct, total) },
                assignmentId = assignment.id,
            )
        }
        // The report card only opens exams or the full list; both become new navigator entries.
        Screen.ReportCard -> ReportCardScreen(
            onBack = navigator::back,
            onOpenExam = { navigator.push(Screen.ExamDetail(it)) },
            onSeeAll = { navigator.push(Screen.AllExams) },
        )
        // AllExamsScreen reads the same progress object as the child or parent view that opened
        // it.
        Screen.AllExams -> AllExamsScreen(
            progress = repository.progress,
            onClose = navigator::back,
            onExam = { navigator.push(Screen.ExamDetail(it)) },
            onAddExam = { openAddExam(navigator, currentChildName) },
        )
        // Updating a lesson opens ScanScreen in update mode through Screen.UpdateLesson. Exploring
        // opens the lesson's detail.
        Screen.Manage -> ManageScreen(
            onClose = navigator::back,
            onUpdate = { navigator.push(Screen.UpdateLesson(it)) },
            onExplore = { navigator.push(Screen.LessonDetail(it)) },
        )
        is Screen.LessonDetail -> LessonDetailScreen(
            lessonId = screen.lessonId,
            onBack = navigator::back,
            onTry = { openLessonPlay(navigator, screen) },
        )
        is Screen.UpdateLesson -> ScanScreen(
            onBack = navigator::back,
            onSaved = { navigator.replace(Screen.ThemePath(it)) },
            updateLessonId = screen.lessonId,
        )
        // After a scan is saved, the scan entry is replaced by the theme path instead of having
        // the theme path pushed on top of it.
        Screen.Scan -> ScanScreen(onBack = navigator::back, onSaved = { navigator.replace(Screen.ThemePath(it)) })
        is Screen.SubjectDetail -> SubjectScreen(
            subject = Catalog.subject(screen.id),
            repository = repository,
            onClose = navigator::back,
            onUnit = { navigator.push(Screen.UnitDetail(it)) },
        )
        is Screen.UnitDetail -> {
            // Catalog.unit returns the owning subject together with the unit, destructured here.
            // The unit is passed to the practice helper so practice covers the whole unit.
            val (subject, unit) = Catalog.unit(screen.id)
            UnitScreen(
                subject = subject,
                unit = unit,
                repository = repository,
                onClose = navigator::back,
                onTheme = { navigator.push(Screen.ThemePath(it)) },
                onPractice = { openPracticeForUnit(navigator, unit) },
            )
        }
        is Screen.ThemePath -> {
            // Catalog.theme returns subject, unit and theme. onLessonPart pushes a LessonPlay
            // limited to one theory card index.
            val (subject, unit, theme) = Catalog.theme(screen.id)
            ThemePathScreen(
                subject = subject,
                unit = unit,
                theme = theme,
                repository = repository,
                onClose = navigator::back,
                onLesson = { navigator.push(Screen.LessonPlay(it)) },
                onLessonPart = { lessonId, part -> navigator.push(Screen.LessonPlay(lessonId, part)) },
                onPractice = { openPracticeForTheme(navigator, theme) },
            )
        }
        is Screen.LessonPlay -> {
            // Standalone : tout le cours d'une leçon d'un coup. En parcours, une leçon longue
            // est découpée en plusieurs sessions — `part` choisit la fiche à jouer et limite
            // les exercices à cette fiche.
            val ref = Catalog.lesson(screen.id)
            // getOrNull turns an out-of-range part into null, so the whole lesson is played. For
            // example, with three theory cards, part 1 plays card 1 alone, with planScope {id:
            // [1]} and resume key "lesson:id:1". Part 5 falls back to all three cards and an empty
            // planScope, but the resume key still ends in ":5" because it is built from
            // screen.part.
            val part = screen.part?.let { ref.lesson.theory.getOrNull(it) }
            // screen.part is non-null whenever part is, so the !! holds here. planScope restricts
            // the planner to exercises of that one card index.
            val planScope = if (part != null) mapOf(ref.lesson.id to listOf(screen.part!!)) else emptyMap()
            PlaySession(
                resumeKey = "lesson:${ref.lesson.id}" + (screen.part?.let { ":$it" } ?: ""),
                maxAgeDays = 7,
                theory = if (part != null) listOf(part) else ref.lesson.theory,
                language = ref.subject.language,
                fresh = {
                    ReviewPlanner.forLevel(
                        ReviewPlanner.keyedExercises(Catalog.subjects, listOf(ref.lesson.id), planScope),
                        repository.progress.level,
                    )
                },
                title = ref.lesson.title + (part?.let { " · ${it.title}" } ?: ""),
                lessonId = ref.lesson.id,
                examId = null,
                navigator = navigator,
                repo = repository,
                sync = syncRepository,
            )
        }
        is Screen.Practice -> {
            // Keyed on screen, the scope lookup runs once per practice entry. A unit scope gathers
            // the lesson ids of all its themes, in theme order, and is titled with the subject's
            // unit label and the unit number. A theme scope takes only its own lessons and its
            // name.
            val practice = remember(screen) {
                if (screen.isUnit) {
                    val (subject, unit) = Catalog.unit(screen.scopeId)
                    Triple("${subject.unitLabel} ${unit.number}", unit.themes.flatMap { it.lessons.map { lesson -> lesson.id } }, subject.language)
                } else {
                    val (subject, _, theme) = Catalog.theme(screen.scopeId)
                    Triple(theme.name, theme.lessons.map { it.id }, subject.language)
                }
            }
            val (scopeTitle, lessonIds, language) = practice
            // A fresh practice session keeps the exercises that suit the current level, shuffles
            // them and takes at most 12. With 7 eligible exercises, the session has 7.
            PlaySession(
                resumeKey = "practice:${screen.scopeId}",
                maxAgeDays = 7,
                theory = emptyList(),
                language = language,
                fresh = {
                    ReviewPlanner.forLevel(
                        ReviewPlanner.keyedExercises(Catalog.subjects, lessonIds),
                        repository.progress.level,
                    ).shuffled().take(12)
                },
                title = "Révision : $scopeTitle",
                lessonId = null,
                examId = null,
                navigator = navigator,
                repo = repository,
                sync = syncRepository,
            )
        }
        // The resume key includes the epoch day and maxAgeDays is 1, so each day starts a new
        // daily review instead of resuming yesterday's.
        Screen.DailyReview -> {
            val todayEpochDay = platform.clock.todayEpochDay()
            PlaySession(
                resumeKey = "daily:$todayEpochDay",
                maxAgeDays = 1,
                theory = emptyList(),
                language = "en-GB",
                fresh = { ReviewPlanner.dailyReview(Catalog.subjects, repository.progress, todayEpochDay) },
                title = "Révision du jour",
                lessonId = null,
                examId = null,
                navigator = navigator,
                repo = repository,
                sync = syncRepository,
            )
        }
        is Screen.ExamSession -> {
            val todayEpochDay = platform.clock.todayEpochDay()
            // first requires an exam with this id in the catalog. The resume key holds both the
            // exam id and the day, so preparation progress is kept only within one day.
            val exam = Catalog.exams.first { it.id == screen.examId }
            PlaySession(
                resumeKey = "exam:${exam.id}:$todayEpochDay",
                maxAgeDays = 1,
                theory = emptyList(),
                language = "en-GB",
                fresh = { examSession(exam, repository, todayEpochDay) },
                title = "Préparation : " + exam.title,
                lessonId = null,
                examId = exam.id,
                navigator = navigator,
                repo = repository,
                sync = syncRepository,
            )
        }
        is Screen.ExamDetail -> ExamDetailScreen(
            examId = screen.examId,
            progress = repository.progress,
            onClose = navigator::back,
            onStartSession = { openExamSession(navigator, screen) },
            onEdit = { openAddExamForExam(navigator, screen) },
        )
        is Screen.AddExam -> AddExamScreen(screen.createdBy, navigator::back, screen.editExamId)
    }
}

// Private helpers used by the screen content, which push navigation entries, build sessions
// and record completions, plus the composable accessor for the current platform.

private fun openAddExam(navigator: Navigator, childId: String) =
    navigator.push(Screen.AddExam(childId))

/**
 * Delegates to Assignment.session with the current progress of the repository passed in.
 */
private fun assignmentSession(
    assignment: Assignment,
    repository: ProgressRepository,
    nowMillis: Long,
) = Assignment.session(assignment, repository.progress, nowMillis)

/**
 * Forwards the two numbers it receives and the assignment id to completeAssignmentAsync, stamped
 * with the platform clock's current time in milliseconds.
 */
private fun completeAssignment(
    repository: SyncRepository,
    assignment: Assignment,
    platform: Platform,
    score: Int,
    durationSec: Int,
) = repository.completeAssignmentAsync(
    assignment.id,
    score,
    durationSec,
    platform.clock.nowMillis(),
)

/**
 * Starts the lesson played from its detail view as a whole lesson, with no part index.
 */
private fun openLessonPlay(navigator: Navigator, screen: Screen.LessonDetail) =
    navigator.push(Screen.LessonPlay(screen.lessonId))

/**
 * The true flag marks the practice scope as a unit, which the Practice branch reads through
 * isUnit.
 */
private fun openPracticeForUnit(navigator: Navigator, unit: CourseUnit) =
    navigator.push(Screen.Practice(unit.id, true))

/**
 * The false flag makes the Practice branch resolve scopeId as a theme.
 */
private fun openPracticeForTheme(navigator: Navigator, theme: CourseTheme) =
    navigator.push(Screen.Practice(theme.id, false))

/**
 * Builds the exam preparation list through ReviewPlanner from all catalog subjects and the current
 * progress.
 */
private fun examSession(
    exam: Exam,
    repository: ProgressRepository,
    nowMillis: Long,
) = ReviewPlanner.examSession(exam, Catalog.subjects, repository.progress, nowMillis)

/**
 * The exam session starts from the exam shown in the detail view.
 */
private fun openExamSession(navigator: Navigator, screen: Screen.ExamDetail) =
    navigator.push(Screen.ExamSession(screen.examId))

/**
 * An empty creator name combined with an exam id opens AddExamScreen in edit mode for that exam.
 */
private fun openAddExamForExam(navigator: Navigator, screen: Screen.ExamDetail) =
    navigator.push(Screen.AddExam("", screen.examId))

/**
 * Shorthand for the platform provided by App through LocalPlatform.
 */
@Composable
private fun platform(): Platform = LocalPlatform.current

/**
 * Propose de reprendre une session laissée en cours, ou d'en repartir
 * à neuf (exercices tirés au sort).
 */
@Composable
private fun PlaySession(
    resumeKey: String, maxAgeDays: Int,
    theory: List<TheoryCard>, language: String,
    fresh: () -> List<KeyedExercise>,
    title: String, lessonId: String?, examId: String?, navigator: Navigator,
    repo: ProgressRepository, sync: SyncRepository,
    onDone: (Int, Int) -> Unit = { _, _ -> }, assignmentId: String? = null,
) {
    // Parent mode is read from the composition local instead of being passed in, so every study
    // screen obeys the same flag.
    val platform = platform()
    val parentMode = LocalParentMode.current
    // The resume store and the variant memory are built once per PlaySession from the platform
    // store, and the callbacks below capture them.
    val store = remember { SessionResumeStore(platform.store, platform.clock) }
    val memory = remember { VariantMemory(platform.store) }
    // Variante tirée en remplacement, par index d'exercice (rapportée
    // avec la note).
    val replacedVariants = remember { mutableMapOf<Int, Int>() }
    // Clé → exercice du catalogue : relie les clés d'une session reprise
    // aux exercices courants.
    val catalogIndex = remember { ReviewPlanner.keyedExercises(Catalog.subjects).associateBy { it.key } }
    // Maps each catalog lesson id to its theory, title and subject language. theoryFor looks up
    // this map with the key part before '#'.
    val theoryIndex = remember {
        Catalog.allLessons.associate {
            it.lesson.id to LessonTheory(it.lesson.id, it.lesson.title, it.lesson.theory, it.subject.language)
        }
    }
    // In parent mode no snapshot is read, so a parent always gets a fresh session. Otherwise the
    // load is remembered and runs once, limited to snapshots no older than maxAgeDays.
    val snapshot = if (parentMode) null else remember {
        store.load(resumeKey, maxAgeDays)
            // Une clé absente du catalogue : session neuve plutôt qu'un
            // crash.
            ?.takeIf { snapshot ->
                if (snapshot.keys.isNotEmpty()) {
                    // Stored keys take the form "key~variant". Only the part before '~' must exist
                    // in the catalog index. For example, "abc#3~2" is checked as "abc#3".
                    snapshot.keys.all { it.substringBefore('~') in catalogIndex }
                } else {
                    // Sans clé : reprise seulement s'il y a une théorie.
                    theory.isNotEmpty()
                }
            }
    }
    // true = reprendre, false = repartir à neuf, null = choix pas encore fait
    var resume by remember { mutableStateOf<Boolean?>(if (snapshot == null) false else null) }
    // The early return keeps the player from composing until a choice is made. snapshot is
    // non-null here because resume starts as null only when a snapshot exists. Restarting clears
    // the stored snapshot before the fresh path runs.
    if (resume == null) {
        ResumeChoiceScreen(snapshot = snapshot!!, theoryCount = theory.size,
            onStart = { resume = true },
            onRestart = { store.clear(resumeKey); resume = false },
            onBack = navigator::back)
        return
    }
    // The snapshot is handed to the player only when resuming; a fresh start receives null.
    val resumed = if (resume == true) snapshot else null
    // Recalculée au choix : clés reprises, sinon nouveaux exercices avec
    // une variante tirée au sort.
    val keyedExercises = remember(resume) {
        // Recomputed only when resume changes. A resumed key "abc#3~2" maps to catalog entry
        // "abc#3" with variant 2. A key without '~', or with a non-numeric suffix, uses variant 0.
        // The fresh path draws a random variant for each exercise, given the last variant memory
        // holds for its key.
        resumed?.keys
            ?.map { key ->
                val entry = catalogIndex.getValue(key.substringBefore('~'))
                val variant = key.substringAfter('~', "0").toIntOrNull() ?: 0
                entry.withVariant(variant)
            }
            ?: fresh().map { it.randomVariant(memory.last(it.key)) }
    }
    // exercises, exerciseLanguages and keys are parallel to keyedExercises by index. The player's
    // indices rely on this order.
    val exercises = keyedExercises.map { it.exercise }
    // Langue du premier exercice, sinon celle de la session.
    val language = keyedExercises.firstOrNull()?.language ?: language
    val exerciseLanguages = keyedExercises.map { it.language }
    // These "key~variant" strings are what snapshots save and what the resumed path and the
    // catalog check parse back.
    val keys = keyedExercises.map { "${it.key}~${it.variant}" }
    // Replacement exists only in parent mode. The key part after '#' must parse as an integer, or
    // the call fails with an error. The new variant is recorded by index, so a later note on that
    // exercise targets the replacement instead of the original variant.
    val onReplace: (suspend (Int) -> Exercise)? = if (!parentMode) null else remember(keyedExercises, sync, replacedVariants) {
        { index ->
            val lessonId = keyedExercises[index].key.substringAfter('#').toIntOrNull()
                ?: error("Exercice introuvable.")
            val leverId = keyedExercises[index].key.substringBefore('#')
            val replacement = sync.newVariant(leverId, lessonId)
            replacedVariants[index] = replacement.variant
            replacement.exercise
        }
    }
    LessonPlayerScreen(theory, exercises, language, exerciseLanguages,
        score = { correct, total, durationSec, firstTry, firstAnswers, laterAnswers, lastResults ->
            // En mode parent : rien n'est mémorisé ni enregistré.
            // Parent mode returns 0, saves no record and never calls onDone.
            recordPlayResult(
                parentMode, memory, keyedExercises, onDone, repo, title, lessonId, examId, assignmentId,
                sync, correct, total, durationSec, firstTry, firstAnswers, laterAnswers, lastResults,
            )
        },
        onBack = navigator::back,
        resumed,
        exerciseKeys = keys,
        onSessionChanged = if (parentMode) { _ -> } else { snapshot ->
            if (snapshot == null) store.clear(resumeKey) else store.save(resumeKey, snapshot)
        },
        onVariantNote = { exerciseIndex, note ->
            val key = keyedExercises[exerciseIndex].key
            val leverId = key.substringBefore('#')
            key.substringAfter('#').toIntOrNull()?.let { lessonId ->
                val variant = replacedVariants[exerciseIndex] ?: keyedExercises[exerciseIndex].variant
                // A positive variant, replaced or original, is removed with the note. Variant 0
                // instead flags the exercise itself. For example, if index 2 was replaced by
                // variant 4, a note on it calls removeVariantAsync with 4.
                if (variant > 0) sync.removeVariantAsync(leverId, lessonId, variant, note)
                else sync.flagExerciseAsync(leverId, lessonId, note)
            }
        },
        theoryFor = remember(keyedExercises, theoryIndex) {
            { exerciseIndex ->
                keyedExercises.getOrNull(exerciseIndex)?.key
                    ?.let { theoryIndex[it.substringBefore('#')] }
            }
        },
        reportReplacement = onReplace,
        lessonId,
        pagesFor = remember(lessonId, keyedExercises) {
            { exerciseIndex ->
                val lessonIds = if (exerciseIndex == null) listOfNotNull(lessonId)
                    else listOf(keyedExercises[exerciseIndex].key.substringBefore('#'))
                // With a null index, pages come from the session's own lesson, or none when
                // lessonId is null. With an index, they come from that exercise's key part before
                // '#'. The pages of all matching scans are concatenated.
                Catalog.scansForLessons(lessonIds).flatMap { it.pages }
            }
        })
}

// Helpers for the play session: reading and writing its flag, and recording the results of a session.
private fun readSessionFlag(flag: MutableState<Boolean?>): Boolean? { return flag.value }

private fun writeSessionFlag(flag: MutableState<Boolean?>, value: Boolean?) { flag.value = value }

private fun recordPlayResult(
    cancelled: Boolean,
    variantMemory: VariantMemory,
    session: List<KeyedExercise>,
    recordRotation: (Int, Int) -> Unit,
    progressRepository: ProgressRepository,
    title: String,
    lessonId: String?,
    examId: String?,
    assignmentId: String?,
    syncRepository: SyncRepository,
    correct: Int,
    total: Int,
    elapsedSeconds: Int,
    firstTryCorrectness: List<Boolean?>,
    firstTryStudentAnswers: List<String?>,
    laterStudentAnswers: List<String?>,
    mostRecentCorrectness: List<Boolean?>
): Int {
    if (cancelled) return 0
    // Only exercises answered on the first try are counted. For example, first-try results [true,
    // null, false] give attempts [(key0, true), (key2, false)].
    val attempts = firstTryCorrectness.mapIndexedNotNull { index, correct ->
        correct?.let { session[index].key to it }
    }
    // The played session goes to the same VariantMemory that PlaySession reads through last() when
    // it draws fresh variants.
    variantMemory.remember(session)
    // This is PlaySession's onDone, which defaults to a no-op. For assignments it reports
    // completion, and it runs before the session is recorded.
    recordRotation(correct, total)
    // getOrNull tolerates answer lists shorter than the session by storing null. The last flag is
    // true only for an explicit true, so null and false both give false.
    val perExercise = session.mapIndexed { index, ke ->
        SessionItem(
            ke.key,
            ke.variant,
            firstTryCorrectness.getOrNull(index),
            firstTryStudentAnswers.getOrNull(index),
            laterStudentAnswers.getOrNull(index),
            mostRecentCorrectness.getOrNull(index) == true
        )
    }
    // The repository records the session and returns the number of new stars, which becomes the
    // player's score result.
    val newStars = progressRepository.recordSession(
        title,
        lessonId,
        correct,
        total,
        elapsedSeconds,
        attempts,
        examId,
        perExercise,
        assignmentId
    )
    // Upload la progression — non-bloquant.
    syncRepository.pushProgressAsync()
    // The star count goes back to LessonPlayerScreen through the score callback.
    return newStars
}
