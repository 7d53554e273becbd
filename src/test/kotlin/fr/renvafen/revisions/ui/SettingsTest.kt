/*
 * Turns off one family-wide switch and one of Anne's dashboard switches, picked by their position
 * among all toggleable nodes, and checks both on the server and on the dashboard.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** A family-wide child feature and this parent's dashboard sections. */
class SettingsTest : AppTestBase() {

    /** Switches: reviews, grades, next lesson, global score; then score, exams, weak points… Turns [index] off. */
    private fun switchOff(index: Int) {
        // Scrolls first, since a switch lower on the screen may not be in view.
        rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()
        waitUntil("switch $index off") {
            // The state is read from a fresh node list on each try, so the wait ends once the
            // switch shows Off.
            rule.onAllNodes(isToggleable()).fetchSemanticsNodes()[index].config[SemanticsProperties.ToggleableState] == ToggleableState.Off
        }
    }

    @Test fun parentSwitchesAFeatureOffAndHidesADashboardSection() {
        val code = activeFamily()
        launch(code)
        unlockParent()
        waitFor("🎯 Points à revoir")
        tap("Réglages")
        waitFor("Mon tableau de bord (Anne)")
        // By the order in switchOff's doc, index 2 is the family-wide next-lesson switch and index
        // 6 the weak-points section of Anne's dashboard, stored as "weak".
        switchOff(2)
        switchOff(6)
        assertFalse(serverState(code).appSettings.nextLesson)
        assertEquals(listOf("weak"), serverState(code).members.single { it.name == "Anne" }.hiddenSections)

        pressBack()
        waitFor("🧰 Outils")
        assertFalse(shows(hasText("🎯 Points à revoir")))
    }
}
