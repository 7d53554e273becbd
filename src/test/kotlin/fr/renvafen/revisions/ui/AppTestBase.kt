package fr.renvafen.revisions.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fr.renvafen.revisions.HostRunner
import fr.renvafen.revisions.MainActivity
import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.SessionItem
import fr.renvafen.revisions.data.upsertRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminSetStatus
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.platform.AndroidClock
import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.server.ServerSettings
import fr.renvafen.revisions.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

/**
 * The app as a user runs it: MainActivity under Robolectric, talking to the stand-in server (stubs/server)
 * started in-process on a free port.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(InternalComposeUiApi::class)
abstract class AppTestBase {
    private val dir: File = Files.createTempDirectory("app-test").toFile()
    protected val settings = ServerSettings(ServerSocket(0).use { it.localPort }, File(dir, "state.json"), File(dir, "storage"), ADMIN)
    protected val url = "http://127.0.0.1:${settings.port}"
    protected lateinit var server: HttpServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            HostRunner.setUpHost()
            server = StubServer.start(settings)
        }

        override fun after() {
            scenario?.close()
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /** Starts the app, already set up for [familyCode] when given (as the setup screen saves it). */
    protected fun launch(familyCode: String? = null) {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("revisions", Context.MODE_PRIVATE)
        if (familyCode != null) prefs.edit().putString("setup_url", url).putString("setup_secret", familyCode).commit()
        Catalog.init(MemoryStore())
        // As on a fresh install: the demo course only (Catalog outlives a test; its tree would be sent to an empty server).
        Catalog.replaceAll(SampleData.subjects, emptyList(), emptyList(), emptyList())
        // The app composes with its own window recomposer, its effects on the main thread as on a phone (the
        // rule's test recomposer would resume them on whichever thread answers, e.g. the network's).
        val testRecomposer = WindowRecomposerPolicy.getAndSetFactory(HostRunner.appRecomposer)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        activity { HostRunner.speechEngineReady() }
        WindowRecomposerPolicy.setFactory(testRecomposer)
    }

    /** Closes the app and starts it again on the same phone (its stored data kept). */
    protected fun restart() {
        val testRecomposer = WindowRecomposerPolicy.getAndSetFactory(HostRunner.appRecomposer)
        scenario!!.recreate()
        WindowRecomposerPolicy.setFactory(testRecomposer)
    }

    /** Lets the app run for [ms] (for what it loads in the background) before checking that something doesn't show. */
    protected fun idle(ms: Long = 1_500) = System.currentTimeMillis().let { start -> waitUntil("") { System.currentTimeMillis() - start > ms } }

    protected fun pressBack() = activity { it.onBackPressedDispatcher.onBackPressed() }

    /** The server goes away: the app's calls find no one (as with no connection). */
    protected fun stopServer() = server.stop(0)

    /** Once the app has opened the document scanner, it hands back the image files [pages] as the scanned pages. */
    protected fun scan(vararg pages: File) {
        waitUntil("the document scanner never opened") {
            var open = false
            activity { open = HostRunner.openScanner(it) != null }
            open
        }
        activity { HostRunner.answerScanner(it, pages.toList()) }
    }

    protected fun activity(block: (MainActivity) -> Unit) {
        scenario!!.onActivity(block)
    }

    /**
     * Waits until [text] shows. The server answers on other threads, and what they hand to the main looper
     * (a message, a frame) runs only as the looper's clock moves: it is moved along here.
     */
    protected fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitUntil("\"$text\" never showed", timeoutMs) { shows(hasText(text, substring = substring, ignoreCase = true)) }

    /** Waits until [done], moving the main looper along as [waitFor] does. */
    protected fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) {
                val screen = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)
                    .flatMap { root -> generateSequence(listOf(root)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                throw AssertionError("$what; the screen shows $screen")
            }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
        }
    }

    protected fun tap(text: String) {
        waitFor(text)
        rule.onNodeWithText(text, ignoreCase = true).scrolledTo().performClick()
    }

    protected fun type(field: String, text: String) {
        waitFor(field, substring = true)
        rule.onNode(hasSetTextAction() and hasText(field, substring = true)).scrolledTo().performTextInput(text)
    }

    protected fun replace(field: String, text: String) {
        waitFor(field, substring = true)
        rule.onNode(hasSetTextAction() and hasText(field, substring = true)).scrolledTo().performTextReplacement(text)
    }

    /** Scrolls to the node where it lies in a scrolling parent (a dialog's fields may not). */
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

    protected fun shows(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /** An active family (parent Anne, child Léo as child-1), signed up as the app does and validated by the admin. */
    protected fun activeFamily(name: String = "Famille Roux"): String = runBlocking {
        val code = Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest(name, "Anne", "Léo", "secret1", "")).familyCode
        val admin = SyncRepository(Backend({ AppConfig(url, ADMIN) }), Family(MemoryStore(), TestClock()))
        admin.adminSetStatus(admin.adminFamilies().families.single { it.name == name }.id, "active")
        code
    }

    /** A parent's own phone in the family [code]: what it does reaches the app under test through the server. */
    protected inner class ParentPhone(code: String) {
        val family = Family(MemoryStore(), AndroidClock)
        val sync = SyncRepository(Backend({ AppConfig(url, code) }), family)

        /** Pulls, does [block], then syncs again (which pushes the progress it changed). */
        fun act(block: suspend ParentPhone.() -> Unit) = runBlocking { sync.refresh(); block(); sync.refresh() }
    }

    protected val maths = Subject("maths", "Maths", "📐", 0xFFFF9600L, 0xFFCD7900L, "fr-FR", listOf(
        CourseUnit("maths-u1", 1, "Nombres", listOf(CourseTheme("maths-t1", "Fractions", "🍕", 0xFFCE82FFL, 0xFFA568CCL, listOf(
            Lesson("maths-l1", "Additionner des fractions", Skill.GRAMMAR,
                listOf(TheoryCard("Même dénominateur", "On additionne les numérateurs.")), listOf(TrueFalse("1/4 + 1/4 = 1/2", true)))))))))

    /** The family [code] gets the demo course and [maths]; Léo has played, on his own phone, the airport lesson (one
     *  mistake) then the maths one. */
    protected fun playedTwoLessons(code: String) = ParentPhone(code).act {
        sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(SampleData.subjects + maths))
        family.repo("child-1").run {
            recordSession("At the airport", "en-u1-travel-l1", 1, 2, 150,
                items = listOf(SessionItem("en-u1-travel-l1#0", ok = false, answer = "ticket"), SessionItem("en-u1-travel-l1#1", ok = true)))
            recordSession("Additionner des fractions", "maths-l1", 1, 1, 30, items = listOf(SessionItem("maths-l1#0", ok = true)))
        }
    }

    /** What the server holds for the family [code]. */
    protected fun serverState(code: String): RemoteState = runBlocking {
        Backend({ AppConfig(url, code) }).post<ApiRequest, RemoteState>("api", ApiRequest("pull"))
    }

    /** Opens the parent space as Anne, with her password, declining the fingerprint offer. */
    protected fun unlockParent(password: String = "secret1") {
        tap("Anne")
        type("Mot de passe parent", password)
        tap("Ouvrir")
        tap("Plus tard")
        waitFor("🧰 Outils")
    }

    /** The text the app last handed to the share sheet. */
    protected fun sharedText(): String {
        var text: String? = null
        activity { text = shadowOf(it).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT) }
        return text ?: throw AssertionError("nothing was shared")
    }

    companion object {
        const val ADMIN = "ADMIN-TEST"
    }
}
