/*
 * Tests Catalog's tree operations on a catalog that holds one lesson. withLesson places a lesson
 * by creating the missing levels or by appending to a lesson, renamed edits one node and reports
 * which themes changed, and localUserContent leaves out the sample course. Each test starts from
 * the tree that the @Before method loads through replaceAll.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CatalogTest {
    @Before fun catalogWithOneLesson() {
        Catalog.init(MemoryStore())
        // The tree has the ids s1, u1 and t1 and the subject name "Anglais", which the tests below
        // refer to. Lesson l1 has 2 exercises.
        Catalog.replaceAll(testTree(testLesson("l1", 2)), emptyList(), emptyList(), emptyList())
    }

    @Test fun withLessonCreatesMissingLevelsOrAppendsToALesson() {
        val created = Catalog.withLesson(
            Placement(subjectId = null, newSubjectName = "Histoire", unitId = null, newUnitNumber = 2,
                newUnitTitle = "Rome", themeId = null, newThemeName = "Empire", lessonTitle = "César"),
            Skill.VOCABULARY, listOf(TheoryCard("T", "B")), listOf(TrueFalse("x", true)),
        )
        // withLesson returns the resulting tree together with the ids of the unit, theme and
        // lesson it placed.
        val subject = created.tree.single { it.name == "Histoire" }
        val theme = subject.units.single { it.id == created.unitId }.themes.single { it.id == created.themeId }
        assertEquals("César", theme.lessons.single { it.id == created.lessonId }.title)

        val appended = Catalog.withLesson(
            Placement(subjectId = "s1", unitId = "u1", themeId = "t1", appendToLessonId = "l1"),
            Skill.GRAMMAR, listOf(TheoryCard("T2", "B2")), listOf(TrueFalse("y", false)),
        )
        val lesson = appended.tree[0].units[0].themes[0].lessons.single()
        assertEquals("l1", appended.lessonId)
        // The lesson had 2 exercises and gains 1, so it has 3.
        assertEquals(3, lesson.exercises.size)
        assertEquals("T2", lesson.theory.last().title)
    }

    @Test fun renamedChangesOneNodeAndReportsTouchedThemes() {
        val (tree, touched) = Catalog.renamed("lesson", "l1", "Nouveau titre", null)
        assertEquals("Nouveau titre", tree[0].units[0].themes[0].lessons[0].title)
        // Renaming a lesson reports its theme t1 as touched.
        assertEquals(setOf("t1"), touched)
        val (unitTree, _) = Catalog.renamed("unit", "u1", "Unité 7", 7)
        assertEquals(7, unitTree[0].units[0].number)
        // Renaming the unit with number 7 sets its number and leaves the subject's name unchanged.
        assertEquals("Anglais", unitTree[0].name)
    }

    @Test fun localUserContentLeavesOutTheDemoCourse() {
        Catalog.replaceAll(SampleData.subjects + testTree(testLesson("mine", 1)), emptyList(), emptyList(), emptyList())
        val lessons = Catalog.localUserContent().flatMap { s -> s.units.flatMap { u -> u.themes.flatMap { it.lessons } } }
        assertEquals(listOf("mine"), lessons.map { it.id })
        // The sample content is left out, but lookups by id still find the user's lesson with its
        // exercises.
        assertTrue(Catalog.lesson("mine").lesson.exercises.isNotEmpty())
    }
}
