/*
 * Tests the share code built from a server project and a course code, and how a shared course is
 * merged into a family's tree by matching names and unit numbers.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Skill
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharingTest {

    @Test fun tokenCarriesTheServerProjectAndParsesFromAPastedMessage() {
        // The project is the first label of the server host, joined with the code after an 'RV'
        // prefix.
        val token = Sharing.token("https://abcd1234.supabase.co", "XYZ789")
        assertEquals("RV-abcd1234-XYZ789", token)
        // Parsing finds the token inside a pasted message, accepts a lowercased copy and gives the
        // code back in upper case.
        assertEquals("abcd1234" to "XYZ789", Sharing.parse("Colle ce code :\n" + token.lowercase()))
        // A token with shorter parts is rejected.
        assertNull(Sharing.parse("RV-abc-12"))
    }

    @Test fun mergeJoinsSubjectByNameAndAddsOnlyNewLessons() {
        val tree = testTree(testLesson("l1", 1))
        val course = SharedCourse(
            subject = SharedSubject("anglais", color = 1, shadow = 2),
            units = listOf(
                SharedUnit(1, themes = listOf(SharedTheme("THÈME", color = 1, shadow = 2, lessons = listOf(
                    SharedLesson("leçon l1"), SharedLesson("Nouvelle", Skill.GRAMMAR, photos = listOf(listOf("p.jpg"))))))),
                SharedUnit(0, "Intro", listOf(SharedTheme("Bases", color = 1, shadow = 2, lessons = listOf(SharedLesson("Alphabet"))))),
            ),
        )
        // Subject 'anglais', theme 'THÈME' and lesson 'leçon l1' match the existing ones despite
        // case; unit 1 matches u1 by number, and unit 0 'Intro' is new.
        val (merged, themeIds, photos) = Sharing.merge(tree, course, childIds = listOf("c1"))
        val subject = merged.single()
        assertEquals("s1", subject.id)
        // The new unit 0 is placed before unit 1.
        assertEquals(listOf(0, 1), subject.units.map { it.number })
        val theme = subject.units.single { it.id == "u1" }.themes.single()
        assertEquals(listOf("Leçon l1", "Nouvelle"), theme.lessons.map { it.title })
        // themeIds holds two ids, as many as the shared course has themes.
        assertEquals(2, themeIds.size)
        val added = theme.lessons[1]
        // Photos are listed only for the added lesson, under its new id and the unit it joined.
        assertEquals(listOf(ImportedPhotos(added.id, "u1", listOf(listOf("p.jpg")))), photos)
    }
}
