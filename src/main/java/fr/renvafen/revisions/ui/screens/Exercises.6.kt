package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.platform.LocalPlatform
import kotlinx.coroutines.delay

// Two columns of shuffled tiles to match; a wrong pair is cleared along with both selections after 500 ms.
@Composable
private fun MatchPairsView(
    ex: MatchPairs, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    val speak = LocalPlatform.current.speaker
    // Each side is shuffled on its own, so matching tiles rarely line up. Because it is
    // remembered, the order stays fixed while the composable stays on screen.
    val leftOrder = remember { ex.pairs.indices.shuffled() }
    val rightOrder = remember { ex.pairs.indices.shuffled() }
    var selLeft by remember { mutableStateOf<Int?>(null) }
    var selRight by remember { mutableStateOf<Int?>(null) }
    var wrong by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var moves by remember { mutableIntStateOf(0) }
    val leftDone = remember { mutableStateListOf<Int>() }
    val rightDone = remember { mutableStateListOf<Int>() }

    // Keyed on wrong, so a new wrong pair restarts the 500 ms wait, and setting wrong to null on a
    // tap cancels it before it clears the selections.
    LaunchedEffect(wrong) {
        if (wrong != null) { delay(500); wrong = null; selLeft = null; selRight = null }
    }
    InstructionTitle(ex.instruction)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (idx in leftOrder) {
                val st = matchStateOf(leftDone, rightDone, wrong, idx, selLeft, left = true)
                MatchTile(ex.pairs[idx].first, st) {
                    // Matched tiles and a locked exercise ignore taps.
                    if (!locked && idx !in leftDone) {
                        speak(ex.pairs[idx].first, language); wrong = null
                        when {
                            // Tapping the selected tile again deselects it.
                            selLeft == idx -> selLeft = null
                            // Pairs match by shared index: left idx belongs with right idx.
                            selRight == idx -> {                      // bonne association
                                leftDone.add(idx); rightDone.add(idx); selRight = null; selLeft = null; moves++
                                if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.MatchPairsUsed(moves))
                            }
                            else -> selLeft = idx
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (idx in rightOrder) {
                val st = matchStateOf(leftDone, rightDone, wrong, idx, selRight, left = false)
                MatchTile(ex.pairs[idx].second, st) {
                    if (!locked && idx !in rightDone) {
                        wrong = null
                        when {
                            selRight == idx -> selRight = null
                            selLeft == idx -> {                       // bonne association
                                leftDone.add(idx); rightDone.add(idx); selLeft = null; selRight = null; moves++
                                if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.MatchPairsUsed(moves))
                            }
                            else -> {                                  // mauvaise association : effacée après un court délai
                                val sl = selLeft
                                // A right tile with no left selection is only selected. With a
                                // left tile selected, that pair is shown as wrong instead.
                                if (sl != null) wrong = sl to idx else selRight = idx
                            }
                        }
                    }
                }
            }
        }
    }
}
