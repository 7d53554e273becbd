package fr.renvafen.revisions.ui

import android.os.Looper
import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.Screen
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.ChildProgress
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminSetStatus
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.data.upsertRequest
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * An active family whose server holds the demo course (its airport lesson ends with an open question);
 * its child Léo plays. Lessons open as the child's screens open them, through the app's navigator.
 */
abstract class PlayTestBase : AppTestBase() {
    protected lateinit var code: String

    /** Creates the family and its course on the server, then starts the app as Léo, with [progress] on the server. */
    protected fun startAsLeo(progress: ChildProgress? = null) {
        code = runBlocking {
            val code = Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest("Famille Roux", "Anne", "Léo", "secret1", "")).familyCode
            val admin = SyncRepository(Backend({ AppConfig(url, ADMIN) }), Family(MemoryStore(), TestClock()))
            admin.adminSetStatus(admin.adminFamilies().families.single { it.name == "Famille Roux" }.id, "active")
            val course = SampleData.subjects.map { s ->
                s.copy(units = s.units.map { u ->
                    u.copy(themes = u.themes.map { t ->
                        t.copy(lessons = t.lessons.map { l ->
                            if (l.id != AIRPORT) l
                            else l.copy(exercises = l.exercises + OpenAnswer("Réponds en anglais", "Où est ton passeport ?", "My passport is in my bag."))
                        })
                    })
                })
            }
            val family = Backend({ AppConfig(url, code) })
            family.post<ApiRequest, RemoteState>("api", upsertRequest(course))
            if (progress != null) family.post<ApiRequest, RemoteState>("api", ApiRequest(action = "progress", childId = "child-1", data = progress))
            code
        }
        launch(code)
        tap("Léo")
        waitFor("Salut Léo !")
    }

    protected fun open(screen: Screen) = activity { it.navigator.push(screen) }

    /** What [read] finds in the family's state on the server, once it finds it (the app sends in the background). */
    protected fun <T> fromServer(read: (RemoteState) -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            read(runBlocking { Backend({ AppConfig(url, code) }).post<ApiRequest, RemoteState>("api", ApiRequest(action = "pull")) })?.let { return it }
            check(System.currentTimeMillis() < deadline) { "the server never showed it" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
        }
    }

    /** Léo's progress on the server, once [ready] holds. */
    protected fun serverProgress(ready: (ChildProgress) -> Boolean): ChildProgress =
        fromServer { state -> state.progress.firstOrNull { it.childId == "child-1" }?.data?.takeIf(ready) }

    /** Checks the answer given and goes on. */
    protected fun check(verdict: String = "✅ Bravo !") {
        tap("Vérifier")
        waitFor(verdict)
        tap("Continuer")
    }

    companion object {
        const val AIRPORT = "en-u1-travel-l1"
    }
}
