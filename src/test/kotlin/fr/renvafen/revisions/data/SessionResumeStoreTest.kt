/*
 * Checks that SessionResumeStore, over an in-memory store and a test clock the test moves, hands
 * back a saved lesson snapshot only while it is young enough, shows progress and has not been
 * cleared.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionResumeStoreTest {
    private val clock = TestClock()
    private val resume = SessionResumeStore(MemoryStore(), clock)
    /**
     * The snapshot has moved past the theory into the exercises, so it counts as progress.
     */
    private val snapshot = SessionSnapshot(listOf("l1#0", "l1#1"), theoryIndex = 2, inExercises = true,
        queue = listOf(1), position = 1, retried = emptyList(), firstTryCorrect = 1, elapsedMs = 4_000)

    @Test fun savedSessionResumesUntilItExpiresOrIsCleared() {
        resume.save("lesson:l1", snapshot)
        // Loading returns the snapshot stamped with the clock's day at save time.
        assertEquals(snapshot.copy(savedDay = clock.day), resume.load("lesson:l1", maxAgeDays = 2))
        clock.advance(days = 2)
        // Two days later, with maxAgeDays 2, the snapshot is already too old.
        assertNull(resume.load("lesson:l1", maxAgeDays = 2))
        resume.save("lesson:l1", snapshot)
        resume.clear("lesson:l1")
        assertNull(resume.load("lesson:l1", maxAgeDays = 2))
    }

    @Test fun snapshotWithoutProgressIsNotOffered() {
        resume.save("k", snapshot.copy(theoryIndex = 0, inExercises = false))
        // At theory card 0 and not yet in the exercises, there is nothing to resume.
        assertNull(resume.load("k", maxAgeDays = 5))
    }
}
