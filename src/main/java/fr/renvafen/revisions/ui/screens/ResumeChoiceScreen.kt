/*
 * Shows what to do with a session left unfinished: resume it or start it again, under a line
 * telling where it stopped. The snapshot is read only to build that line. Both buttons and the
 * back arrow hand control straight to the caller's callbacks, and the screen keeps no state of its
 * own.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.SessionSnapshot
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn

/**
 * Une séance laissée en cours : la reprendre là où elle s'est arrêtée ([onStart]) ou la
 * recommencer depuis le début ([onRestart]).
 */
@Composable
fun ResumeChoiceScreen(
    snapshot: SessionSnapshot,
    theoryCount: Int,
    onStart: () -> Unit,
    onRestart: () -> Unit,
    onBack: () -> Unit,
) {
    // The header stays fixed at the top while everything below it scrolls.
    Column(Modifier.fillMaxSize()) {
        BackHeader("Séance en cours", onBack)
        ScrollColumn(
            Modifier.fillMaxSize(), Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Large pause icon, centred by the column's horizontal alignment.
            Text("⏸️", fontSize = 64.sp)
            Text(
                "Tu as commencé cette séance",
                color = Duo.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            // The counter shown depends on snapshot.inExercises, and both counters are zero-based,
            // hence the + 1. For example, position 2 with a queue of 5 reads « l'exercice 3 sur 5
            // », while theoryIndex 0 with theoryCount 4 reads « la fiche 1 sur 4 ».
            Text(
                if (snapshot.inExercises) "Tu en étais à l'exercice ${snapshot.position + 1} sur ${snapshot.queue.size}."
                else "Tu en étais à la fiche ${snapshot.theoryIndex + 1} sur $theoryCount.",
                color = Duo.textLight, textAlign = TextAlign.Center,
            )
            DuoButton("▶️  Reprendre", onStart, color = Duo.blue, shadowColor = Duo.blueDark)
            // Starting again uses the white, grey-bordered style, and resuming uses the blue one.
            DuoButton(
                "🔄  Recommencer", onRestart,
                color = Color.White, shadowColor = Duo.gray, textColor = Duo.text, borderColor = Duo.gray,
            )
        }
    }
}
