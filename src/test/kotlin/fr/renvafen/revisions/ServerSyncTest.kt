/*
 * Runs the app's Backend, SyncRepository and family sign-up and admin calls against an in-process
 * StubServer, which keeps its state in a temporary directory. Each test starts the server and a
 * fresh Catalog, builds one SyncRepository per family code, and checks the results through the
 * local Catalog and Family objects and through the error codes the backend raises. Admin requests
 * are SyncRepositorys built with the ADMIN code that the server settings also receive. A family
 * has to be created and then set to "active" by an admin before its sync calls succeed.
 */
package fr.renvafen.revisions

import com.sun.net.httpserver.HttpServer
import fr.renvafen.revisions.data.AiCredit
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.BackendException
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.Placement
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.SyncStatus
import fr.renvafen.revisions.data.adminAddCredit
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminSetCredit
import fr.renvafen.revisions.data.adminSetStatus
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.data.familyStatus
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.server.ServerSettings
import fr.renvafen.revisions.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The app's own Backend, SyncRepository and Families calls against the stand-in server (stubs/server), in-process.
 * Under Robolectric because SyncRepository's MainScope needs Android's main looper.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    /**
     * Holds the server's state file and storage folder, and is removed after each test.
     */
    private val dir: File = Files.createTempDirectory("server-sync").toFile()
    /**
     * Opening a ServerSocket on port 0 asks the OS for a free port, and closing it right away
     * leaves that number for StubServer to bind.
     */
    private val settings = ServerSettings(ServerSocket(0).use { it.localPort }, File(dir, "state.json"), File(dir, "storage"), ADMIN)
    private val url = "http://127.0.0.1:${settings.port}"
    private lateinit var server: HttpServer

    @Before fun start() {
        Catalog.init(MemoryStore())
        // AiCredit.paused is global and one test leaves it true, so it is reset before every test.
        AiCredit.paused = false
        // Started after Catalog.init so that no test sees catalog data from an earlier test.
        server = StubServer.start(settings)
    }

    @After fun stop() {
        // A delay of zero stops the server at once, so the next test can bind a new port.
        server.stop(0)
        dir.deleteRecursively()
    }

    /**
     * Each call gets its own Family with a fresh MemoryStore and TestClock, so two repositories
     * never share local family data.
     */
    private fun repo(code: String, backend: Backend = Backend({ AppConfig(url, code) })) =
        SyncRepository(backend, Family(MemoryStore(), TestClock()))

    /** A family created through the app's sign-up call, then validated by the admin. */
    private suspend fun activeFamily(name: String): String {
        // Sign-up passes the server URL directly, so the Backend needs no configured URL or family
        // code.
        val created = Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest(name, "Anne", "Léo", "secret1", ""))
        val admin = repo(ADMIN)
        // single throws unless exactly one family has this name, so each test uses a name no other
        // test uses.
        admin.adminSetStatus(admin.adminFamilies().families.single { it.name == name }.id, "active")
        return created.familyCode
    }

    /**
     * Runs call and requires it to throw a BackendException with exactly this code.
     */
    private suspend fun expectCode(code: String, call: suspend () -> Unit) {
        try {
            call()
            // fail throws an AssertionError, which the BackendException catch does not handle, so
            // a call that returns normally fails the test.
            fail("expected $code")
        } catch (e: BackendException) {
            assertEquals(code, e.code)
        }
    }

    @Test fun newFamilyWaitsForTheAdminThenPulls() = runBlocking {
        val created = Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest("Martin", "Anne", "Léo", "secret1", ""))
        assertEquals("pending", created.status)
        var inactive: String? = null
        val family = Family(MemoryStore(), TestClock())
        val sync = SyncRepository(Backend({ AppConfig(url, created.familyCode) }, onFamilyInactive = { inactive = it }), family)
        // A pending family can still read its status, while refresh is refused.
        assertEquals("pending", familyStatus(sync).status)
        expectCode("family_pending") { sync.refresh() }
        // The onFamilyInactive callback receives the same code that refresh threw.
        assertEquals("family_pending", inactive)

        val admin = repo(ADMIN)
        assertTrue(familyStatus(admin).isAdmin)
        val martin = admin.adminFamilies().families.single { it.name == "Martin" }
        assertEquals("pending", martin.status)
        assertEquals("active", admin.adminSetStatus(martin.id, "active").families.single { it.id == martin.id }.status)

        // The same repository succeeds once the admin has activated the family, without being
        // rebuilt.
        sync.refresh()
        assertEquals(SyncStatus.Synced, sync.status)
        // The members come from the names given at sign-up, in that order.
        assertEquals(listOf("Anne", "Léo"), family.members.map { it.name })
    }

    @Test fun wrongFamilyCodeAndNonAdminAreRefused() = runBlocking {
        var rejected = false
        val stranger = repo("NOT-A-CODE", Backend({ AppConfig(url, "NOT-A-CODE") }, onBadFamilyCode = { rejected = true }))
        expectCode("bad_family_code") { stranger.refresh() }
        assertTrue(rejected)
        // The repository stays Offline after the code is rejected.
        assertEquals(SyncStatus.Offline, stranger.status)
        // A valid, active family code is still refused on admin calls.
        expectCode("not_admin") { repo(activeFamily("Durand")).adminFamilies() }
    }

    @Test fun savedLessonKeepsItsFlagAcrossAnUpsertAndARestart() = runBlocking {
        val code = activeFamily("Petit")
        val sync = repo(code)
        sync.refresh()
        val themeId = sync.saveLesson(
            Placement(subjectId = null, newSubjectName = "Histoire", unitId = null, newUnitTitle = "Rome",
                themeId = null, newThemeName = "Empire", lessonTitle = "César"),
            Skill.VOCABULARY, listOf(TheoryCard("César", "Jules César conquiert la Gaule.")), listOf(TrueFalse("César est romain.", true)), null,
        )
        // The third element of what Catalog.theme returns holds the theme. The theme was just
        // created, so it has a single lesson.
        val lessonId = Catalog.theme(themeId).third.lessons.single().id
        // Flags exercise index 0 of the lesson and attaches the note "faux".
        sync.setFlagged(lessonId, 0, true, "faux")
        sync.rename("lesson", lessonId, "Jules César", null, null)

        // Restarting with the same settings reloads the server from state.json. Catalog.init then
        // clears the local copy, so the checks below can only pass if the title, flag and note
        // were stored on the server.
        server.stop(0)
        server = StubServer.start(settings)
        Catalog.init(MemoryStore())
        repo(code).refresh()
        val lesson = Catalog.allSubjects.single { it.name == "Histoire" }.units.single().themes.single().lessons.single()
        assertEquals("Jules César", lesson.title)
        assertEquals(listOf(0), lesson.flagged)
        // Flag notes come back keyed by the exercise index as a string.
        assertEquals(mapOf("0" to "faux"), lesson.flagNotes)
    }

    @Test fun aiCreditRunsOutUntilTheAdminAddsSome() = runBlocking {
        val code = activeFamily("Roux")
        val sync = repo(code)
        sync.refresh()
        val themeId = sync.saveLesson(
            Placement(subjectId = null, newSubjectName = "Anglais", unitId = null, themeId = null, newThemeName = "Couleurs", lessonTitle = "Red"),
            Skill.VOCABULARY, emptyList(), listOf(TrueFalse("Red veut dire rouge.", true)), null,
        )
        val lessonId = Catalog.theme(themeId).third.lessons.single().id
        val admin = repo(ADMIN)
        val id = admin.adminFamilies().families.single { it.name == "Roux" }.id
        // With no credit left, the next AI call is refused.
        admin.adminSetCredit(id, 0)

        expectCode("ai_credit") { sync.newVariant(lessonId, 0) }
        // Refusing the call also sets the global pause flag.
        assertTrue(AiCredit.paused)

        // Adding 100 to a balance of zero is expected to leave 80 cents.
        assertEquals(80, admin.adminAddCredit(id, 100).families.single { it.id == id }.aiCreditCents)
        // Only the status call is made here. It is what clears the pause flag checked next.
        familyStatus(sync)
        assertFalse(AiCredit.paused)
        val variant = sync.newVariant(lessonId, 0)
        assertEquals(1, variant.variant)
        // Generating one variant costs one cent here, so 80 becomes 79.
        assertEquals(79, familyStatus(sync).aiCreditCents)
    }

    private companion object {
        /**
         * The family code that the server settings treat as the admin, so repo(ADMIN) makes admin
         * calls.
         */
        const val ADMIN = "ADMIN-TEST"
    }
}
