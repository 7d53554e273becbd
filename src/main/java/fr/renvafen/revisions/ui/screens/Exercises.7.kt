package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.normalize
import fr.renvafen.revisions.platform.Speaker
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable

private fun selectedLeftOf(state: MutableState<Int?>): Int? = state.value
private fun selectedRightOf(state: MutableState<Int?>): Int? = state.value
private fun wrongPairOf(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value
private fun mistakesOf(state: MutableIntState): Int = state.intValue

private fun stateOf(done: SnapshotStateList<Int>, otherDone: SnapshotStateList<Int>, wrongPair: MutableState<Pair<Int, Int>?>, index: Int, selected: Int?, leftSide: Boolean): MatchState {
    val pairedDone = if (leftSide) done else otherDone
    // The order of checks sets the priority: Done over Wrong over Selected over Idle.
    if (pairedDone.contains(index)) return MatchState.Done
    val bad = wrongPairOf(wrongPair)
    if (bad != null && (if (leftSide) bad.first == index else bad.second == index)) return MatchState.Wrong
    if (selected == index) return MatchState.Selected
    return MatchState.Idle
}

private fun onLeftTileClick(locked: Boolean, leftDone: SnapshotStateList<Int>, i: Int, speaker: Speaker, ex: MatchPairs, language: String, wrongPair: MutableState<Pair<Int, Int>?>, selectedLeft: MutableState<Int?>, rightDone: SnapshotStateList<Int>, onAnswer: (UserAnswer) -> Unit, selectedRight: MutableState<Int?>, mistakes: MutableIntState) {
    // Done tiles, a locked exercise and a pending wrong pair all block the tap. This also stops a
    // finished exercise from sending a second Matched answer.
    if (locked || leftDone.contains(i) || wrongPairOf(wrongPair) != null) return
    // Only left tiles are read aloud, using the first element of the pair.
    speaker.speak(ex.pairs[i].first, language)
    setSelectedLeft(selectedLeft, i)
    tryMatch(ex, leftDone, rightDone, onAnswer, selectedLeft, selectedRight, mistakes, wrongPair)
}

private fun onRightTileClick(locked: Boolean, rightDone: SnapshotStateList<Int>, i: Int, wrongPair: MutableState<Pair<Int, Int>?>, selectedRight: MutableState<Int?>, ex: MatchPairs, leftDone: SnapshotStateList<Int>, onAnswer: (UserAnswer) -> Unit, selectedLeft: MutableState<Int?>, mistakes: MutableIntState) {
    if (locked || rightDone.contains(i) || wrongPairOf(wrongPair) != null) return
    setSelectedRight(selectedRight, i)
    tryMatch(ex, leftDone, rightDone, onAnswer, selectedLeft, selectedRight, mistakes, wrongPair)
}

private fun tryMatch(
    ex: MatchPairs,
    leftDone: SnapshotStateList<Int>,
    rightDone: SnapshotStateList<Int>,
    onAnswer: (UserAnswer) -> Unit,
    selectedLeft: MutableState<Int?>,
    selectedRight: MutableState<Int?>,
    mistakes: MutableIntState,
    wrongPair: MutableState<Pair<Int, Int>?>,
) {
    // The first tap of a pair only records its side. The match is checked only once both sides
    // have a selection.
    val l = selectedLeftOf(selectedLeft) ?: return
    val r = selectedRightOf(selectedRight) ?: return
    // Tiles match when their normalized answers are equal, not when l equals r, so two pairs with
    // the same answer text can be matched either way round.
    if (normalize(ex.pairs[l].second) == normalize(ex.pairs[r].second)) {
        leftDone.add(l)
        rightDone.add(r)
        setSelectedLeft(selectedLeft, null)
        setSelectedRight(selectedRight, null)
        // The exercise is complete once every left index is done. It reports the mistakes counted
        // over all attempts.
        if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.Matched(mistakesOf(mistakes)))
    } else {
        setMistakes(mistakes, mistakesOf(mistakes) + 1)
        // On a mismatch both selections are kept, so each of the two tiles shows Wrong. Every tap
        // is ignored until wrongPair is cleared.
        setWrongPair(wrongPair, l to r)
    }
}

@Composable
private fun MatchTile(text: String, state: MatchState, onClick: () -> Unit) {
    val (bg, border, textColor) = when (state) {
        MatchState.Idle -> Triple(Color.White, Duo.Gray, Duo.Text)
        MatchState.Selected -> Triple(Duo.BlueLight, Duo.BlueSoft, Duo.BlueDark)
        MatchState.Wrong -> Triple(Duo.RedLight, Duo.Red, Duo.RedDark)
        MatchState.Done -> Triple(Color.White, Duo.Gray, Duo.Gray)
    }
    Pressable(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(60.dp),
        background = bg,
        shadowColor = border,
        borderColor = border,
        shadowHeight = if (state == MatchState.Done) 0.dp else 4.dp,
        enabled = state != MatchState.Done,
    ) {
        Text(
            text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

@Composable
private fun TrueFalseView(ex: TrueFalse, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit) {
    val selected = remember { mutableStateOf<Boolean?>(null) }
    InstructionTitle(if (ex.audio != null) "Écoute, puis réponds : vrai ou faux ?" else "Vrai ou faux ?")
    ex.audio?.let { ListenButtons(it, language) }
    QuestionBubble(ex.statement, language)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(true to "👍  Vrai", false to "👎  Faux").forEach { (value, label) ->
            OptionCard(
                label = label,
                selected = selected.value == value,
                enabled = !locked,
                onClick = { selected.value = value; onAnswer(UserAnswer.Bool(value)) },
                modifier = Modifier.weight(1f).height(84.dp),
                highlighted = true,
            )
        }
    }
}

@Composable
private fun TypeAnswerView(ex: TypeAnswer, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit) {
    InstructionTitle(ex.instruction)
    QuestionBubble(ex.prompt, language)
    // Toute expression mathématique — dans la question ou la réponse — passe au clavier math.
    val math = !isLanguageCourse(language) && (looksMathematical(ex.prompt) || ex.answers.any { looksMathematical(it) })
    AnswerField(locked, onAnswer, height = 110.dp, lines = 20, KeyboardCapitalization.None, mathematical = math)
}
