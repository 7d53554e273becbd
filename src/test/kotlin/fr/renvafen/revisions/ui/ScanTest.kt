package fr.renvafen.revisions.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.server.ServerData
import fr.renvafen.revisions.server.serverJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Base64

/** Two pages of a course scanned, a zone drawn on the first, the second kept whole, the lesson filed under a new
 *  subject: its theme's path shows it and the child plays it; scanned again in update mode, the lesson gains exercises; with the server out
 *  of reach, the scan says so. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : AppTestBase() {

    @Test fun aScannedCourseIsFiledThenCompleted() {
        val code = activeFamily("Famille Martin")
        val pages = listOf(page(Color.YELLOW), page(Color.CYAN))
        launch(code)
        tap("Léo")
        tap("📷 Scanner un cours")
        tap("Un cours")
        scan(*pages.toTypedArray())
        waitFor("Page 2 · page entière")
        // A zone drawn on the part of page 1 in view, once the page shows.
        val firstPage = { rule.onAllNodesWithContentDescription("Page scannée")[0] }
        waitUntil("page 1 never showed") { firstPage().fetchSemanticsNode().size.height > 0 }
        firstPage().performTouchInput { swipe(Offset(width * 0.1f, height * 0.1f), Offset(width * 0.9f, height * 0.9f), 400) }
        waitFor("Page 1 · 1 zone(s)")
        tap("🤖  Envoyer à l'IA")

        // Filed under a new subject, unit, theme and lesson (the fields hold what the generator suggests).
        waitFor("➕ Nouvelle matière détectée")
        replace("Nouvelle matière", "Histoire")
        replace("Nouveau thème", "La Révolution")
        replace("Leçon du", "Les causes")
        tap("Enregistrer la leçon")
        tap("Plus tard")
        waitFor("Les causes")
        tap("Les causes")
        tap("▶ Toute la leçon")
        waitFor("Page 1")
        // The zone of page 1 was sent cropped, page 2 whole, in the pages' order.
        val family = serverJson.decodeFromString(ServerData.serializer(), settings.stateFile.readText()).families.single { it.code == code }
        val sent = family.scans.single().pages.map { p -> Base64.getDecoder().decode(family.images.getValue(p.path)).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
        assertEquals(listOf(300 to 400), sent.drop(1).map { it.width to it.height })
        assertTrue("${sent[0].width}x${sent[0].height}", sent[0].width < 300 && sent[0].height < 400)

        val lesson = { Catalog.allLessons.single { it.lesson.title == "Les causes" }.lesson }
        val before = lesson().exercises.size
        // The parent completes the lesson from the course management.
        val rescan = {
            listOf("📘 Histoire", "Unit 1", "📚 La Révolution").forEach { tap(it); tap("📂 Ouvrir") }
            tap("📄 Les causes")
            tap("📷 Compléter par un scan")
        }
        restart()
        unlockParent()
        tap("Gérer les cours")
        rescan()
        scan(pages[1])
        tap("🤖  Envoyer à l'IA")
        waitFor("✨ Contenu ajouté !")
        tap("Ajouter à la leçon")
        waitFor("Les causes")
        waitUntil("the lesson gained no exercise") { lesson().exercises.size > before }

        stopServer()
        pressBack()
        rescan()
        scan(pages[1])
        tap("🤖  Envoyer à l'IA")
        waitFor("Oups, ça n'a pas marché")
        waitFor("Pas de connexion internet sur ce téléphone.")
    }

    /** A 300×400 page in [color], with a line of "text", as the scanner saves it (JPEG). */
    private fun page(color: Int): File {
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(color)
            drawRect(30f, 60f, 270f, 80f, Paint().apply { this.color = Color.BLACK })
        }
        return File.createTempFile("page", ".jpg").apply {
            deleteOnExit()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
}
