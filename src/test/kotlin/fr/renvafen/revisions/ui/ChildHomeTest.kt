package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.FamilySettings
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.upsertRequest
import org.junit.Assert.assertFalse
import org.junit.Test

/** The child's home: the scan invitation without a course; the subjects and the next lesson a parent skips or
 *  chooses from another phone; a feature the family turns off is gone. */
class ChildHomeTest : AppTestBase() {

    @Test fun homeFollowsTheCourseAndWhatAParentPlans() {
        val code = activeFamily("Famille Roux")
        val parent = ParentPhone(code)
        launch(code)
        tap("Léo")
        waitFor("📷 Scanne ton premier cours pour commencer !")

        parent.act { sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(SampleData.subjects + maths)) }
        backToHome()
        waitFor("Maths")
        waitFor("Anglais")
        waitFor("At the airport")

        parent.act { family.repo("child-1").skipLesson("en-u1-travel-l1") }
        backToHome()
        waitFor("Present perfect")

        parent.act {
            family.repo("child-1").chooseNextLesson("maths-l1")
            sync.saveFamilySettings(FamilySettings(globalScore = false))
        }
        backToHome()
        waitFor("Additionner des fractions")
        assertFalse(shows(hasText("📈 MA NOTE GLOBALE")))
    }

    /** Back to the profiles, and in again: the home pulls what changed. */
    private fun backToHome() {
        pressBack()
        tap("Léo")
    }
}
