package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import kotlinx.coroutines.launch

@Composable
private fun UpdateReviewView(review: ScanState.Review, lessonId: String, lessonTitle: String, onRescan: () -> Unit, onSaved: (String) -> Unit) {
    val repo = LocalSync.current
    val scope = rememberCoroutineScope()
    // Set before the coroutine starts so the button is disabled at once and a second tap cannot
    // save twice.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val nothingNew = review.theory.isEmpty() && review.exercises.isEmpty()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // Weight 1f gives the scrolling content the leftover height, so the two buttons stay
        // pinned at the bottom.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
            Text(if (nothingNew) "✅ Rien de nouveau" else "✨ Contenu ajouté !",
                color = Duo.GreenDark, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                if (nothingNew) "La leçon « $lessonTitle » couvre déjà tout ce qui est sur ces pages. Les photos vont lui être reliées."
                else "L'IA a trouvé des notions qui manquaient dans « $lessonTitle ».",
                color = Duo.TextLight
            )
            if (!nothingNew) {
                Spacer(Modifier.height(16.dp))
                Column(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
                        .border(2.dp, Duo.Gray, RoundedCornerShape(16.dp)).padding(16.dp)
                ) {
                    GeneratedContent(review.theory, review.exercises, true)
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { Text("⚠️ $it", color = Duo.RedDark, fontWeight = FontWeight.Bold) }
            DuoButton(
                when {
                    saving -> "Enregistrement…"
                    nothingNew -> "Relier les photos"
                    else -> "Ajouter à la leçon"
                },
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        runCatching {
                            // Same test as nothingNew: when nothing was found, no content is
                            // added, but the photos are still linked below.
                            if (review.theory.isNotEmpty() || review.exercises.isNotEmpty()) {
                                repo.addGeneratedContent(
                                    lessonId,
                                    review.theory.map { Element(ElementType.THEORY, 0, it.content, "Mis à jour par l'IA", "") } +
                                        review.exercises.map { Element(ElementType.EXERCISE, 0, it.content, "Mis à jour par l'IA", it.answer) }
                                )
                            }
                            // Runs inside runCatching, so an upload failure shows the error and
                            // onSaved is not called.
                            repo.addEvidence(lessonId, uploadHomework(repo, review.sheets), null)
                            // Reached only when every step succeeded; saving stays true, so the
                            // button remains disabled.
                            onSaved(lessonId)
                        }.onFailure {
                            // Re-enables the button so the user can retry.
                            saving = false
                            error = "Échec de l'enregistrement : ${it.message}"
                        }
                    }
                },
                enabled = !saving
            )
            DuoButton(
                "Scanner à nouveau", onRescan, color = Color.White, shadowColor = Duo.Gray,
                textColor = Duo.Blue, borderColor = Duo.Gray
            )
        }
    }
}
