package fr.renvafen.revisions

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import android.speech.tts.TextToSpeech
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The app under Robolectric, its host here: launches MainActivity, prints the texts on the screen, then
 * reads what a user does from standard input, one command a line, and prints the screen again after each:
 *
 *     tap <text>                 click the element showing <text> (exact, else contained, case ignored), in the top
 *                                window first (the fingerprint prompt, a menu, a dialog), then the screen behind;
 *                                a label beside a switch toggles that switch
 *     type <text>                type into the focused text field (else the first one), replacing its text
 *     type "<field>" <text>      type into the field labelled <field>, replacing its text
 *     drag <n> <x1> <y1> <x2> <y2>
 *                                drag a finger across the n-th picture ("▣"), from (x1, y1) to (x2, y2), fractions
 *                                0–1 of its box
 *     back                       system back (to the fingerprint prompt, a system screen or a dialog when one shows)
 *     finger                     touch the fingerprint sensor (a fingerprint prompt is showing)
 *     scan [<file> …]            the document scanner (it is open) hands back these image files as its pages,
 *                                else those of the setting scanner.pages
 *     allow                      on the system screen "install unknown apps": allow the app, and come back
 *     alarm                      time passes up to the next alarm set, which rings
 *     shot <file.png>            draw the window (View.draw, native graphics) into a PNG
 *     wait [seconds]             let time pass (default 1 s)
 *     quit
 *
 * Screen lines: "▸" clickable, "✎" text field (its text in quotes, "*" when focused), "☑/☐" toggles (a switch
 * without text of its own on its row's label), "▣" pictures;
 * what the app hands to another app (share, browser, installer) is printed as "(opens ...)", what it gives the
 * speech engine as "(says ...)", the alarms it sets as "(alarms ...)", the notifications it posts as "(notification ...)".
 * The devices: the fingerprint sensor is Robolectric's ShadowBiometricPrompt, answered by "finger"; the document
 * scanner is ML Kit's stand-in screen, answered by "scan" (or at once, when the setting scanner.pages, else the
 * environment variable SCANNER_PAGES, names image files, separated by commas) or cancelled by "back";
 * the Android Keystore is [StandInKeyStore].
 * Robolectric's default screen (320x470 dp): a width/height qualifier makes a compose Dialog holding a
 * text field never idle (robolectric#8460).
 * Not a test (no *Test name, so surefire skips it): run [main], see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRunner {
    /** Robolectric creates no ContentProvider from the manifest: create the two the app relies on;
     *  and it has no Android Keystore: install the stand-in. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() = setUpHost()
    }

    /** Finds, clicks and types through the semantics of the app's windows; it launches nothing itself. */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario.onActivity { current = it }
            return current!!
        }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun session() {
        // The app composes with its own window recomposer, its effects on the main thread as on a phone
        // (the rule's test recomposer would resume them on whichever thread answers, e.g. the network's).
        val testFactory = WindowRecomposerPolicy.getAndSetFactory(appRecomposer)
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            scenario.onActivity { speechEngineReady() }
            loop()
        } finally {
            WindowRecomposerPolicy.setFactory(testFactory)
        }
    }

    private fun loop() {
        settle()
        autoScan()
        printScreen()
        val echo = System.console() == null
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: return
            if (line.isEmpty()) continue
            if (echo) println("> $line")
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (verb) {
                    "quit" -> return
                    "tap" -> tap(arg)
                    "type" -> type(arg)
                    "back" -> back()
                    "finger" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    "scan" -> scan(arg)
                    "drag" -> drag(arg)
                    "allow" -> allowInstalls()
                    "alarm" -> ringNextAlarm()
                    "shot" -> shot(arg)
                    "wait" -> pass(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    else -> { println(USAGE); continue }
                }
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            if (activity.isFinishing) {
                println("(activity finished)")
                return
            }
            try {
                settle()
                autoScan()
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            printScreen()
        }
    }

    /**
     * System back goes to the top window: the system screen for installing apps, else the open document scanner
     * (cancelled), else the fingerprint prompt, else a dialog, else the activity.
     */
    @Suppress("DEPRECATION")
    private fun back() {
        val dialog = ShadowDialog.getLatestDialog()
        when {
            installSettings -> installSettings = false
            openScanner(activity) != null -> answerScanner(activity, emptyList())
            ShadowBiometricPrompt.getCurrentPrompt() != null ->
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
            dialog != null && dialog.isShowing -> dialog.onBackPressed()
            else -> activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    /** What the app started outside itself: a share sheet, a browser, the installer. */
    private fun printStarted() {
        while (true) {
            val started = shadowOf(activity).nextStartedActivity ?: return
            val intent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) installSettings = true
            println("(opens " + listOfNotNull(intent.action, intent.dataString, intent.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" ") + ")")
        }
    }

    /** The open scanner hands back [arg]'s image files (else the setting's) as the scanned pages. */
    private fun scan(arg: String) {
        val files = arg.split(' ').filter { it.isNotBlank() }.map { File(it) }.ifEmpty { settingPages() }
        require(files.isNotEmpty()) { "scan <image file> …" }
        files.firstOrNull { !it.isFile }?.let { error("no file $it") }
        answerScanner(activity, files)
    }

    /** When the scanner is open and the setting names pages, they are scanned at once. */
    private fun autoScan() {
        if (openScanner(activity) == null || settingPages().isEmpty()) return
        answerScanner(activity, settingPages())
        settle()
    }

    private fun tap(text: String) {
        ShadowBiometricPrompt.getCurrentPrompt()?.takeIf { it.negativeButtonText.toString().equals(text, ignoreCase = true) }?.let {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
            return
        }
        val found = find(hasText(text) or hasContentDescription(text),
            hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true))
            ?: error("nothing shows \"$text\"")
        // A label that does nothing itself stands for the switch on its row.
        val node = if (SemanticsActions.OnClick in found.config) found else rowSwitch(found, allNodes()) ?: found
        val interaction = interaction(node)
        runCatching { interaction.performScrollTo() }
        interaction.performClick()
    }

    private fun interaction(node: SemanticsNode) = rule.onAllNodes(SemanticsMatcher("id ${node.id}") { it.id == node.id })[0]

    /** The first clickable node that the first of [matchers] matches, else the first one: in a menu, else in a
     *  dialog, else anywhere. */
    private fun find(vararg matchers: SemanticsMatcher): SemanticsNode? {
        for (window in listOf(hasAnyAncestor(isPopup()), hasAnyAncestor(isDialog()), null)) for (matcher in matchers) {
            val nodes = rule.onAllNodes(if (window == null) matcher else matcher and window).fetchSemanticsNodes(atLeastOneRootRequired = false)
            (nodes.firstOrNull { SemanticsActions.OnClick in it.config } ?: nodes.firstOrNull())?.let { return it }
        }
        return null
    }

    /** The switch with no text of its own whose row holds [label] (a text beside it), if any. */
    private fun rowSwitch(label: SemanticsNode, nodes: List<SemanticsNode>): SemanticsNode? {
        // Unclipped places: a row scrolled out of sight keeps its own.
        val y = label.positionInRoot.y + label.size.height / 2
        val root = generateSequence(label) { it.parent }.last().id
        return nodes.firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.ToggleableState) != null && texts(n).isEmpty() &&
                y in n.positionInRoot.y..n.positionInRoot.y + n.size.height && generateSequence(n) { it.parent }.last().id == root
        }
    }

    /** A finger drawn across the n-th picture, between two points given as fractions of its box. */
    private fun drag(arg: String) {
        val numbers = arg.split(' ').filter { it.isNotBlank() }.mapNotNull { it.toFloatOrNull() }
        require(numbers.size == 5) { "drag <n> <x1> <y1> <x2> <y2>" }
        val picture = allNodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Image }
            .getOrNull(numbers[0].toInt() - 1) ?: error("no picture ${numbers[0].toInt()} on the screen")
        val interaction = interaction(picture)
        runCatching { interaction.performScrollTo() }
        interaction.performTouchInput {
            swipe(Offset(width * numbers[1], height * numbers[2]), Offset(width * numbers[3], height * numbers[4]), 400)
        }
    }

    /** The system screen "install unknown apps" shows (the app opened it). */
    private var installSettings = false

    /** On that screen, the user allows the app to install apps, then comes back. */
    private fun allowInstalls() {
        check(installSettings) { "the system screen for installing apps is not open" }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        installSettings = false
    }

    private val alarms get() = shadowOf(activity.getSystemService(AlarmManager::class.java))

    private fun time(millis: Long) = SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(millis))

    /** The phone's time reaches the next alarm set: it rings (its broadcast is sent). */
    private fun ringNextAlarm() {
        val next = alarms.peekNextScheduledAlarm() ?: error("no alarm set")
        println("(it is ${time(next.triggerAtTime)}: the alarm rings)")
        alarms.fireAlarm(next)
    }

    private var shownAlarms = emptyList<String>()
    private var shownNotifications = emptySet<Long>()

    /** The alarms set, when they changed, and each notification posted since the last screen. */
    private fun printAlarmsAndNotifications() {
        val set = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }.map { alarm ->
            time(alarm.triggerAtTime) + (alarm.operation?.let { " → " + shadowOf(it).savedIntent.component?.shortClassName } ?: "")
        }
        if (set != shownAlarms) println("(alarms: " + set.ifEmpty { listOf("none") }.joinToString(" · ") + ")")
        shownAlarms = set
        // Each posting is told apart by its time stamp ("when"), the same message posted again shows again.
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.associate { n ->
            n.`when` to "(notification « ${n.extras.getCharSequence("android.title")} » ${n.extras.getCharSequence("android.text")})"
        }
        posted.filterKeys { it !in shownNotifications }.values.forEach { println(it) }
        shownNotifications = posted.keys
    }

    private fun type(arg: String) {
        val named = arg.startsWith('"')
        val field = if (named) arg.drop(1).substringBefore('"') else ""
        val text = if (named) arg.drop(1).substringAfter('"').trimStart() else arg
        val node = if (named) {
            find(hasSetTextAction() and (hasText(field, substring = true, ignoreCase = true) or hasContentDescription(field, substring = true, ignoreCase = true)))
                // a label outside the field: the first field after the text
                ?: allNodes().let { all ->
                    val at = all.indexOfFirst { n -> texts(n).any { it.contains(field, ignoreCase = true) } }
                    if (at < 0) null else all.drop(at).firstOrNull { SemanticsActions.SetText in it.config }
                }
                ?: error("no field \"$field\"")
        } else {
            find(hasSetTextAction() and isFocused()) ?: find(hasSetTextAction()) ?: error("no text field")
        }
        val interaction = interaction(node)
        runCatching { interaction.performScrollTo() }
        interaction.performTextReplacement(text)
    }

    private fun shot(file: String) {
        require(file.isNotBlank()) { "shot <file.png>" }
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(file).absoluteFile.also { it.parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved $out, ${bitmap.width}x${bitmap.height})")
    }

    /** Lets [millis] of time pass: the main looper's clock and, in real time, the app's other threads. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            rule.waitForIdle()
            left -= step
        }
    }

    /** Waits until the screen has not changed for about a second (up to 8 s), so replies from the server show. */
    private fun settle() {
        rule.waitForIdle()
        var last = screen()
        var stable = 0
        val deadline = System.currentTimeMillis() + 8_000
        while (stable < 10 && System.currentTimeMillis() < deadline) {
            pass(100)
            val now = screen()
            if (now == last) stable++ else { stable = 0; last = now }
        }
    }

    private var said = 0

    /** What the app gave the speech engine to say since the last screen. */
    private fun printSaid() {
        val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: return
        spoken.drop(said).forEach { println("(says \"$it\")") }
        said = spoken.size
    }

    private fun printScreen() {
        printStarted()
        printSaid()
        printAlarmsAndNotifications()
        println("----")
        print(screen())
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("[fingerprint prompt: ${it.title}] (finger / back / tap ${it.negativeButtonText})") }
        if (openScanner(activity) != null) println("[document scanner] (scan <image file> … / back)")
        if (installSettings) println("[system screen: install unknown apps · ${activity.applicationInfo.loadLabel(activity.packageManager)}] (allow / back)")
        println("----")
        System.out.flush()
    }

    private fun allNodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { walk(it) }
        return out
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun screen(): String = buildString {
        val nodes = allNodes()
        for (node in nodes) {
            val c = node.config
            val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
            val toggle = c.getOrNull(SemanticsProperties.ToggleableState)
                ?: if (hasClickAction().matches(node)) null else rowSwitch(node, nodes)?.config?.getOrNull(SemanticsProperties.ToggleableState)
            val shown = texts(node).filter { it.isNotBlank() }
            if (shown.isEmpty() && edit == null) continue
            append(
                when {
                    edit != null -> "✎ "
                    toggle != null -> if (toggle == ToggleableState.On) "☑ " else "☐ "
                    hasClickAction().matches(node) -> "▸ "
                    c.getOrNull(SemanticsProperties.Role) == Role.Image -> "▣ "
                    else -> "  "
                },
            )
            append(shown.joinToString(" | "))
            if (edit != null) append(" \"$edit\"" + if (c.getOrNull(SemanticsProperties.Focused) == true) "*" else "")
            if (SemanticsProperties.Disabled in c) append(" (disabled)")
            appendLine()
        }
    }

    companion object {
        /**
         * The app's own window recomposer (WindowRecomposerFactory.LifecycleAware's), with infinite animations stopped
         * as the rule's test recomposer stops them: a Popup (a DropdownMenu) polls its place on screen every frame and
         * Robolectric serves each frame at once, so waitForIdle would never return while one shows.
         */
        @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
        val appRecomposer = WindowRecomposerFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
                    throw CancellationException("Infinite animations are disabled on tests")
            })
        }

        /** What Robolectric lacks for the app: the two ContentProviders it relies on, and the Android Keystore. */
        fun setUpHost() {
            StandInKeyStore.install()
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "fr.renvafen.revisions.resources.AndroidContextProvider")
            Robolectric.setupContentProvider(InitializationProvider::class.java, "fr.renvafen.revisions.androidx-startup")
        }

        /** The phone's speech engine, once the app has made it: ready, with French, English, German and Spanish voices. */
        fun speechEngineReady() {
            listOf("fr-FR", "en-GB", "en-US", "de-DE", "es-ES").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        }

        /** The scan request last answered: the scanner is open while the app's last one is another. */
        private var answeredScan: ShadowActivity.IntentSenderRequest? = null

        /** The document scanner the app opened (ML Kit's stand-in screen), not answered yet; null when none is open. */
        fun openScanner(activity: Activity): ShadowActivity.IntentSenderRequest? =
            shadowOf(activity).lastIntentSenderRequest?.takeIf { request ->
                request !== answeredScan &&
                    (request.intentSender as? RoboIntentSender)?.pendingIntent
                        ?.let { shadowOf(it).savedIntent.action } == GmsDocumentScanning.ACTION_SCAN
            }

        /** Answers the open scanner as its screen does: the image files [pages] scanned, or none: cancelled. */
        fun answerScanner(activity: Activity, pages: List<File>) {
            val request = openScanner(activity) ?: error("the document scanner is not open")
            answeredScan = request
            if (pages.isEmpty()) {
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
            } else {
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, GmsDocumentScanningResult.resultIntent(pages))
            }
        }

        /** The image files named by the setting scanner.pages, else SCANNER_PAGES (separated by commas). */
        private fun settingPages(): List<File> =
            (System.getProperty("scanner.pages")?.takeIf { it.isNotBlank() } ?: System.getenv("SCANNER_PAGES").orEmpty())
                .split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { File(it) }

        private const val USAGE =
            "? tap <text> | type <text> | type \"<field>\" <text> | drag <n> <x1> <y1> <x2> <y2> | back | finger | scan [<file> …] | allow | alarm | shot <file.png> | wait [seconds] | quit"

        /** Runs the session with standard input and output passed through (surefire would take stdin). */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
