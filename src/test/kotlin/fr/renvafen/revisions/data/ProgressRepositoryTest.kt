/*
 * Tests ProgressRepository: how sessions earn XP and move flashcards between boxes, the day
 * streak, how the next lesson is picked from the choice, skip and completion records, merging
 * progress from another copy, and resetting lessons. Every test shares one MemoryStore and one
 * TestClock, so reading a new repository from the same store shows what was saved.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressRepositoryTest {
    private val store = MemoryStore()
    private val clock = TestClock()
    private val repo = ProgressRepository(store, clock, "c1")
    private val tree = testTree(testLesson("l1", 3), testLesson("l2", 3), testLesson("l3", 3))
    /**
     * LessonRef values for the three lessons in order, with i as each lesson's position.
     */
    private val refs = tree[0].units[0].themes[0].lessons.mapIndexed { i, l ->
        LessonRef(tree[0], tree[0].units[0], tree[0].units[0].themes[0], l, i)
    }

    @Test fun recordSessionEarnsStarsMovesCardsAndPersists() {
        // Getting 2 of 3 right in 60 s earns 12. A correct card result moves l1#0 to box 2 and a
        // wrong one leaves l1#1 in box 1.
        assertEquals(12, repo.recordSession("Leçon", "l1", correct = 2, total = 3, durationSec = 60,
            results = listOf("l1#0" to true, "l1#1" to false)))
        assertEquals(7, repo.recordSession("Révision", null, correct = 2, total = 2, durationSec = 30))
        // XP adds up across sessions: 12 + 7 = 19.
        assertEquals(19, repo.progress.xp)
        assertEquals(2, repo.progress.cards.getValue("l1#0").box)
        assertEquals(1, repo.progress.cards.getValue("l1#1").box)
        // 2/3 is stored as the whole percentage 66, and the lesson already counts as completed.
        assertEquals(66, repo.bestScore("l1"))
        assertTrue(repo.isCompleted("l1"))
        // A new repository reads what was saved.
        assertEquals(19, ProgressRepository(store, clock, "c1").progress.xp)
    }

    @Test fun streakCountsConsecutiveDaysAndLapsesAfterAMissedDay() {
        repo.recordSession("a", null, 1, 1, 10)
        clock.advance(days = 1)
        repo.recordSession("b", null, 1, 1, 10)
        assertEquals(2, repo.currentStreak())
        clock.advance(days = 1)
        // No session on this day, but the streak stays at 2 because the last session was
        // yesterday.
        assertEquals(2, repo.currentStreak())
        clock.advance(days = 1)
        // A whole day with no session has now passed, so the streak falls to 0.
        assertEquals(0, repo.currentStreak())
        // advance(days = 0) moves the clock by one second only, so this session falls on the same
        // day.
        clock.advance(days = 0)
        repo.recordSession("c", null, 1, 1, 10)
        assertEquals(1, repo.currentStreak())
    }

    @Test fun nextLessonFollowsChoiceUntilDoneThenFirstUnfinishedNotSkipped() {
        assertEquals("l1", repo.nextLesson(refs)?.lesson?.id)
        repo.skipLesson("l1")
        // Skipped lessons are passed over, so l2 comes next.
        assertEquals("l2", repo.nextLesson(refs)?.lesson?.id)
        // Moves the clock on by one second, so each step below happens at a later time.
        clock.advance()
        repo.chooseNextLesson("l3")
        assertEquals("l3", repo.nextLesson(refs)?.lesson?.id)
        clock.advance()
        repo.recordSession("l3", "l3", 3, 3, 10)
        // Once the chosen l3 is done, the first unfinished lesson that is not skipped comes next.
        // l1 is still skipped, so that is l2.
        assertEquals("l2", repo.nextLesson(refs)?.lesson?.id)
        clock.advance()
        repo.chooseNextLesson("l1")
        // Choosing a skipped lesson clears its skip.
        assertFalse(repo.progress.isSkipped("l1"))
        repo.setNextLessonDue("l1", clock.day + 2)
        assertEquals(clock.day + 2, repo.nextLessonDue(refs))
    }

    @Test fun mergeKeepsLatestCardsAndSessionsAndAsksForRewrite() {
        repo.recordSession("local", "l1", 1, 1, 10, results = listOf("l1#0" to true))
        val remote = ChildProgress(
            sessions = listOf(SessionRecord(5, clock.day - 3, "remote", "l2", 1, 2, 10, 11)),
            cards = mapOf("l1#0" to CardState(4, clock.day - 10), "l2#0" to CardState(3, clock.day - 3)),
        )
        // The remote copy adds its session and card l2#0. Local l1#0 (box 2, reviewed today) is
        // kept over the remote box 4 from 10 days ago. merge returns true here.
        assertTrue(repo.merge(remote))
        assertEquals(2, repo.progress.sessions.size)
        assertEquals(2, repo.progress.cards.getValue("l1#0").box)
        assertEquals(3, repo.progress.cards.getValue("l2#0").box)
        // Merging the repository's own progress adds nothing and returns false.
        assertFalse(repo.merge(repo.progress))
    }

    @Test fun resetForgetsTheLessonsSessionsAndCards() {
        repo.recordSession("l1", "l1", 1, 1, 10, results = listOf("l1#0" to true))
        repo.recordSession("l2", "l2", 1, 1, 10, results = listOf("l2#0" to true))
        clock.advance()
        repo.reset(setOf("l1"))
        assertNull(repo.bestScore("l1"))
        assertFalse("l1#0" in repo.progress.cards)
        // Lesson l2 is untouched: 1 of 1 correct is still a best score of 100.
        assertEquals(100, repo.bestScore("l2"))
    }
}
