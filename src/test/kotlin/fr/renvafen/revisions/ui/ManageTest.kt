/*
 * Checks course management at every level of one subject's tree. The server first gets the shared
 * maths subject plus twin, a second subject with its own id, which the parent merges into maths;
 * the merged unit then sits beside the first one as unit 2. Each rename is checked on screen and
 * then in the server state. Deletions run from lesson up to subject, and each one waits for the
 * server to drop that node.
 */
package fr.renvafen.revisions.ui

import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.upsertRequest
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TrueFalse
import org.junit.Assert.assertEquals
import org.junit.Test

/** The subject written twice is merged into its twin; a subject, unit, theme and lesson are renamed, then deleted. */
class ManageTest : AppTestBase() {

    /**
     * Differs from maths by its id and accented name. It brings one unit, numbered 2, with one
     * theme and one lesson holding a single true-or-false exercise.
     */
    private val twin = Subject("maths2", "Máths", "📐", 0xFFFF9600L, 0xFFCD7900L, "fr-FR", listOf(
        CourseUnit("maths2-u2", 2, "Géométrie", listOf(CourseTheme("maths2-t1", "Angles", "📏", 0xFFCE82FFL, 0xFFA568CCL, listOf(
            Lesson("maths2-l1", "Mesurer un angle", Skill.GRAMMAR, emptyList(), listOf(TrueFalse("Un angle droit fait 90°", true)))))))))

    /**
     * Opens a node's menu by tapping the node, then picks one of its actions.
     */
    private fun menu(node: String, action: String) {
        tap(node)
        tap(action)
    }

    private fun rename(node: String, vararg fields: Pair<String, String>) {
        menu(node, "✏️ Renommer")
        fields.forEach { (field, text) -> replace(field, text) }
        tap("Enregistrer")
    }

    private fun delete(node: String, gone: (RemoteState) -> Boolean) {
        menu(node, "🗑️ Supprimer")
        tap("Supprimer")
        waitUntil("$node deleted") { gone(serverState(code)) }
    }

    /**
     * Set at the start of the test, before delete reads it.
     */
    private lateinit var code: String

    @Test fun parentMergesRenamesAndDeletesAtEachLevel() {
        code = activeFamily()
        ParentPhone(code).act { sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(listOf(maths, twin))) }
        launch(code)
        unlockParent()
        tap("Gérer les cours")
        menu("📐 Máths", "🔀 Fusionner avec 📐 Maths")
        waitUntil("the twin never merged") { serverState(code).subjects.map { it.id } == listOf("maths") }

        menu("📐 Maths", "📂 Ouvrir")
        menu("Unit 1 : Nombres", "📂 Ouvrir")
        menu("🍕 Fractions", "📂 Ouvrir")
        rename("📄 Additionner des fractions", "Titre" to "Additionner")
        waitFor("📄 Additionner")
        rename("🍕 Fractions", "Titre" to "Parts")
        waitFor("🍕 Parts")
        rename("Unit 2 : Géométrie", "Titre" to "Figures", "Numéro" to "3")
        waitFor("Unit 3 : Figures")
        rename("📐 Maths", "Titre" to "Calcul", "Nom des parties" to "Chapitre")
        // Renaming the parts label changes how every unit is titled, so the later delete targets
        // Chapitre 3 and not Unit 3.
        waitFor("Chapitre 1 : Nombres")
        val s = serverState(code).subjects.single()
        assertEquals("Calcul · Chapitre", "${s.name} · ${s.unitLabel}")
        // Each unit reads as its number, its title, its only theme and that theme's only lesson;
        // the merged unit went from 2 to 3 through the rename.
        assertEquals(listOf("1 Nombres Parts Additionner", "3 Figures Angles Mesurer un angle"),
            s.units.map { u -> "${u.number} ${u.title} ${u.themes.single().name} ${u.themes.single().lessons.single().title}" })

        delete("📄 Additionner") { it.subjects.single().units[0].themes.single().lessons.isEmpty() }
        delete("🍕 Parts") { it.subjects.single().units[0].themes.isEmpty() }
        delete("Chapitre 3 : Figures") { it.subjects.single().units.size == 1 }
        delete("📐 Calcul") { it.subjects.isEmpty() }
    }
}
