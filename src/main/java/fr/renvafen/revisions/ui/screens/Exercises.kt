/*
 * Renders one revision exercise as Compose UI: ExerciseView shows the skill badge and an optional
 * context card, then picks a dedicated view from the exercise's type. Each view keeps its own
 * remembered state (shuffled order, current selection, typed text) and calls onAnswer whenever
 * that state changes. Word order and typed answers can report null when nothing is entered. The
 * locked flag only disables input, and answers are not checked here except in MatchPairsView,
 * which validates each pair itself and reports once all are matched. Typed answers share
 * AnswerField, which can add a row of maths keys and an exponent mode that turns typed digits into
 * superscripts.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.model.normalize
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.platform.Speaker
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.TranslatableText
import kotlinx.coroutines.delay

/**
 * Conversion table for AnswerField's exponent mode: digits, both signs and the letters n and m map
 * to their superscript forms, and any character not listed is kept as typed. Each entry maps one
 * Char to one Char, so converting a string never changes its length.
 */
private val toSuperscript = mapOf(
    '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴',
    '5' to '⁵', '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹',
    '-' to '⁻', '+' to '⁺', 'n' to 'ⁿ', 'm' to '\u1d50'
)

/**
 * Stacks the badge, the optional context, the type-specific view and a trailing spacer in one
 * scrolling column. onAnswer accepts null, so the same callback can go to views that report null
 * and to views that never do.
 */
@Composable
fun ExerciseView(
    exercise: Exercise,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer?) -> Unit
) {
    ScrollColumn(
        Modifier.fillMaxSize(),
        Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        SkillBadge(exercise.skill, exercise.difficulty)
        Spacer(Modifier.height(6.dp))
        // The context card appears only when the exercise carries a non-null context.
        exercise.context?.let { ContextCard(it, language) }

        when (exercise) {
            is MultipleChoice -> MultipleChoiceView(exercise, locked, language, onAnswer)
            is FillBlank -> FillBlankView(exercise, locked, onAnswer)
            is WordOrder -> WordOrderView(exercise, locked, language, onAnswer)
            is MatchPairs -> MatchPairsView(exercise, locked, language, onAnswer)
            is TrueFalse -> TrueFalseView(exercise, locked, language, onAnswer)
            is TypeAnswer -> TypeAnswerView(exercise, locked, language, onAnswer)
            is OpenAnswer -> OpenAnswerView(exercise, locked, language, onAnswer)
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun SkillBadge(skill: Skill, difficulty: Int) {
    val color = when (skill) {
        Skill.VOCABULARY -> Duo.blue
        Skill.GRAMMAR -> Duo.orange
        Skill.LISTENING -> Duo.purpleDark
        Skill.SPEAKING -> Duo.red
    }
    // Only 1 and 3 have their own labels; 2 and any other value, such as 0 or 5, show the medium
    // label.
    val diff = when (difficulty) {
        1 -> "🌱 FACILE"
        3 -> "🔥 DIFFICILE"
        else -> "⭐ MOYEN"
    }
    Text(
        "${skill.emoji} ${skill.label.uppercase()}  ·  $diff",
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

@Composable
private fun InstructionTitle(text: String) {
    Text(
        text,
        color = Duo.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(bottom = 16.dp)
    )
}

private const val MATH_CHARS = "⁰¹²³⁴⁵⁶⁷⁸⁹⁻⁺ⁿ·×÷√^=²³"

val answerFont = FontFamily.Cursive

enum class SlotState { Empty, Correct, Wrong }

/**
 * A fox emoji sits beside a white bordered bubble, and the text goes through TranslatableText with
 * the given language.
 */
@Composable
private fun QuestionBubble(text: String, language: String = "") {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🦊", fontSize = 52.sp)
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            TranslatableText(text, language, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Speaks the text once automatically, then offers a normal replay button and a slow one; a bottom
 * spacer follows the buttons.
 */
@Composable
private fun ListenButtons(text: String, language: String) {
    val platform = LocalPlatform.current
    val speaker = platform.speaker

    // Prononciation automatique au chargement de l'exercice
    LaunchedEffect(text) {
        // The effect is keyed on text only, so it restarts and speaks again when the text changes.
        // Leaving composition within these 350 ms cancels it and nothing plays, and a change of
        // language alone does not replay.
        delay(350)
        speaker.speak(text, language = language)
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Pressable(
            onClick = { speaker.speak(text, language = language) },
            modifier = Modifier.size(120.dp, 100.dp),
            color = Duo.blue,
            shadowColor = Duo.blueDark,
            shape = RoundedCornerShape(20.dp),
            depth = 6.dp,
        ) { Text("🔊", fontSize = 42.sp) }
        Spacer(Modifier.width(16.dp))
        Pressable(
            onClick = { speaker.speak(text, language = language, slow = true) },
            modifier = Modifier.size(76.dp, 72.dp),
            color = Duo.blue,
            shadowColor = Duo.blueDark,
            shape = RoundedCornerShape(18.dp),
        ) { Text("🐢", fontSize = 36.sp) }
    }
    Spacer(Modifier.height(16.dp))
}

/**
 * Answer card whose selected flag only swaps in the blue palette; changing the selection is left
 * to the caller's onClick. centered switches the content from start to centre alignment, which the
 * true/false cards use.
 */
@Composable
private fun OptionCard(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    centered: Boolean = false
) {
    val bg = if (selected) Duo.blueLight else Color.White
    val fg = if (selected) Duo.blueDark else Duo.text
    val border = if (selected) Duo.blueSoft else Duo.gray
    // shadowColor takes the border colour, while the text colour is set explicitly below.
    Pressable(
        onClick = onClick,
        modifier = modifier,
        color = bg,
        shadowColor = border,
        borderColor = border,
        enabled = enabled,
        contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            color = fg
        )
    }
}

/**
 * Grey slot left behind where a word tile was taken. It sizes itself to the word by drawing the
 * same text in a transparent colour at the same font size, so the source row keeps a gap of about
 * the tile's width instead of reflowing.
 */
@Composable
private fun TilePlaceholder(text: String) {
    Box(
        modifier = Modifier
            .height(48.dp)
            .padding(bottom = 3.dp)
            .background(Duo.gray, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp),
            fontSize = 17.sp,
            color = Color.Transparent
        )
    }
}

@Composable
private fun MultipleChoiceView(
    ex: MultipleChoice,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer) -> Unit
) {
    // selected and the reported Choice both hold the option's original index, not its shown
    // position.
    var selected by remember { mutableStateOf<Int?>(null) }
    // Indices are shuffled once and kept by remember, so the order stays fixed across
    // recompositions. For example, options [a, b, c] shown as c, a, b: tapping c selects and
    // reports Choice(2).
    val order = remember { ex.options.indices.shuffled() }

    InstructionTitle(ex.instruction)
    ex.audio?.let { ListenButtons(it, language) }
    // A blank question, whether empty or only whitespace, shows no bubble.
    if (ex.question.isNotBlank()) {
        QuestionBubble(ex.question, language)
    }

    order.forEach { idx ->
        val option = ex.options[idx]
        OptionCard(
            text = option,
            selected = selected == idx,
            enabled = !locked,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            onClick = {
                selected = idx
                onAnswer(UserAnswer.Choice(idx))
            }
        )
    }
}

/**
 * Fixed 48 dp tile shared by fill-blank and word order; selected only changes the colours.
 */
@Composable
private fun WordTile(text: String, onClick: () -> Unit, enabled: Boolean, selected: Boolean = false) {
    val bg = if (selected) Duo.blueLight else Color.White
    val fg = if (selected) Duo.blueDark else Duo.text
    val border = if (selected) Duo.blueSoft else Duo.gray
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(48.dp),
        color = bg,
        shadowColor = border,
        borderColor = border,
        shape = RoundedCornerShape(12.dp),
        depth = 3.dp,
        enabled = enabled
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp),
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            color = fg
        )
    }
}

// Sentence with a blank, filled by picking one of the shuffled words below it.
@Composable
private fun FillBlankView(blank: FillBlank, locked: Boolean, onAnswer: (UserAnswer) -> Unit) {
    // Holds the chosen word's text, not its position, so if options hold the same word twice, both
    // tiles highlight together.
    var selected by remember { mutableStateOf<String?>(null) }
    val options = remember { blank.options.shuffled() }

    // Text before the first ___ marker, then the chosen word (or a line of underscores), then the
    // text after it. "Je ___ content" splits into ["Je ", " content"]; with no marker, parts has
    // one element and the blank is drawn at the end.
    val parts = blank.sentence.split("___")
    InstructionTitle(blank.instruction)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .padding(20.dp)
    ) {
        Text(
            text = buildAnnotatedString {
                append(parts.first())
                withStyle(SpanStyle(color = Duo.blueDark, fontWeight = FontWeight.ExtraBold, textDecoration = TextDecoration.Underline)) {
                    append(selected ?: "______")
                }
                append(parts.getOrElse(1) { "" })
            },
            color = Duo.text,
            fontSize = 22.sp,
            lineHeight = 32.sp
        )
    }

    Spacer(Modifier.height(24.dp))
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        options.forEach { word ->
            val onClick = remember(word, onAnswer) { { selected = word; onAnswer(UserAnswer.Text(word)) } }
            WordTile(
                word,
                onClick,
                !locked,
                selected == word
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordOrderView(
    order: WordOrder,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer?) -> Unit,
) {
    // Answer words and distractors are shuffled once together. Tiles are identified by their index
    // in this list, so two identical words stay separate tiles.
    val shuffled = remember { (order.answer + order.distractors).shuffled() }
    // Indices into shuffled, kept in tap order. An index is added only from a source tile, which
    // then becomes a placeholder, so each index appears at most once.
    val selected = remember { mutableStateListOf<Int>() }
    // Reports after every change: null when the answer area is empty, otherwise the words in tap
    // order. With shuffled [chat, le, mange], taps on 1 then 0 report Words([le, chat]).
    val report = {
        onAnswer(
            if (selected.isEmpty()) null
            else UserAnswer.Words(selected.map { shuffled[it] })
        )
    }
    InstructionTitle(order.instruction)
    // Audio takes priority; the prompt bubble is shown only when there is no audio.
    if (order.audio != null) ListenButtons(order.audio, language)
    else order.prompt?.let { QuestionBubble(it, language) }

    // Answer area: the sentence being built, drawn over two ruled lines.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 116.dp)
            .drawBehind {
                // Tiles are 48 dp high with 10 dp between rows, so the first row spans 0–48 and
                // the second 58–106. The lines at 52 and 110 therefore sit 4 dp under each row,
                // and the 116 dp minimum height keeps both visible while the area is empty.
                listOf(52.dp, 110.dp).forEach { off ->
                    drawLine(
                        Duo.gray,
                        Offset(0f, off.toPx()),
                        Offset(size.width, off.toPx()),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        selected.forEach { atIndex ->
            WordTile(shuffled[atIndex], {
                // On a list of Int, remove takes the element, not a position, so this drops the
                // tapped index wherever it sits and its source tile reappears.
                selected.remove(atIndex)
                report()
            }, enabled = !locked)
        }
    }
    Spacer(Modifier.height(28.dp))
    // Shuffled source tiles; a used tile leaves a placeholder behind.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        shuffled.forEachIndexed { index, word ->
            if (index in selected) TilePlaceholder(word)
            else WordTile(word, {
                selected.add(index)
                report()
            }, enabled = !locked)
        }
    }
}

// Two columns of shuffled tiles to match; a wrong pair is cleared along with both selections after 500 ms.
@Composable
private fun MatchPairsView(
    ex: MatchPairs, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    val speak = LocalPlatform.current.speaker
    // The columns are shuffled independently. A pair index names both its left and right text, so
    // a match is correct only when the same index is picked on each side.
    val leftOrder = remember { ex.pairs.indices.shuffled() }
    val rightOrder = remember { ex.pairs.indices.shuffled() }
    var selLeft by remember { mutableStateOf<Int?>(null) }
    var selRight by remember { mutableStateOf<Int?>(null) }
    // Kept as a state object as well as the delegated var below, because stateOf reads the pair
    // through the state itself; it holds the (left, right) indices of the failed attempt.
    val wrongPair = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var wrong by wrongPair
    // Counts failed attempts; its value when the last pair is matched is sent in Matched.
    var mistakes by remember { mutableIntStateOf(0) }
    // A correct match adds the same index to both lists, so their sizes stay equal and leftDone
    // alone tells when every pair is done.
    val leftDone = remember { mutableStateListOf<Int>() }
    val rightDone = remember { mutableStateListOf<Int>() }

    LaunchedEffect(wrong) {
        // Setting a wrong pair starts a 500 ms clear of it and of both selections. Every tap first
        // sets wrong to null, which restarts this effect and cancels a pending clear; a new wrong
        // pair from that tap starts a fresh 500 ms.
        if (wrong != null) { delay(500); wrong = null; selLeft = null; selRight = null }
    }
    InstructionTitle(ex.instruction)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (idx in leftOrder) {
                val st = stateOf(leftDone, rightDone, wrongPair, idx, selLeft, leftSide = true)
                MatchTile(ex.pairs[idx].first, st) {
                    // Taps are ignored while locked and on tiles already matched.
                    if (!locked && idx !in leftDone) {
                        // Only left taps are spoken; right taps are silent.
                        speak.speak(ex.pairs[idx].first, language); wrong = null
                        // Tapping the selected left tile deselects it, and a right selection with
                        // the same index completes the pair. onAnswer fires only on the last
                        // match, for example the fourth one with four pairs.
                        when {
                            selLeft == idx -> selLeft = null
                            selRight == idx -> {                      // bonne association
                                leftDone.add(idx); rightDone.add(idx); selRight = null; selLeft = null
                                if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.Matched(mistakes))
                            }
                            // With a right tile selected, that pair is shown as wrong, as in the right column.
                            else -> selRight?.let { wrong = idx to it; mistakes++ } ?: run { selLeft = idx }
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (idx in rightOrder) {
                val st = stateOf(leftDone, rightDone, wrongPair, idx, selRight, leftSide = false)
                MatchTile(ex.pairs[idx].second, st) {
                    // Mirrors the left column without speech. A wrong attempt here leaves selRight
                    // unchanged, and the tile shows red through wrongPair instead.
                    if (!locked && idx !in rightDone) {
                        wrong = null
                        when {
                            selRight == idx -> selRight = null
                            selLeft == idx -> {                       // bonne association
                                leftDone.add(idx); rightDone.add(idx); selLeft = null; selRight = null
                                if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.Matched(mistakes))
                            }
                            else -> {                                  // mauvaise association : effacée après un court délai
                                // Copied into a local because a delegated var cannot be
                                // smart-cast. With no left selection, the tap just selects this
                                // right tile.
                                val sl = selLeft
                                if (sl != null) { wrong = sl to idx; mistakes++ } else selRight = idx
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun selectedLeftOf(state: MutableState<Int?>): Int? = state.value
private fun selectedRightOf(state: MutableState<Int?>): Int? = state.value
private fun wrongPairOf(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value
private fun mistakesOf(state: MutableIntState): Int = state.intValue
private fun setSelectedLeft(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setSelectedRight(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setWrongPair(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>?) { state.value = value }
private fun setMistakes(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Chooses a tile's look with a fixed precedence: Done, then Wrong, then Selected, then Idle. A
 * left tile that is both selected and part of the wrong pair shows Wrong. leftSide picks which
 * done list and which half of the wrong pair apply; both callers pass leftDone then rightDone, so
 * right tiles are checked against rightDone.
 */
private fun stateOf(done: SnapshotStateList<Int>, otherDone: SnapshotStateList<Int>, wrongPair: MutableState<Pair<Int, Int>?>, index: Int, selected: Int?, leftSide: Boolean): MatchState {
    val pairedDone = if (leftSide) done else otherDone
    if (pairedDone.contains(index)) return MatchState.Done
    val bad = wrongPairOf(wrongPair)
    if (bad != null && (if (leftSide) bad.first == index else bad.second == index)) return MatchState.Wrong
    if (selected == index) return MatchState.Selected
    return MatchState.Idle
}

private fun onLeftTileClick(locked: Boolean, leftDone: SnapshotStateList<Int>, i: Int, speaker: Speaker, ex: MatchPairs, language: String, wrongPair: MutableState<Pair<Int, Int>?>, selectedLeft: MutableState<Int?>, rightDone: SnapshotStateList<Int>, onAnswer: (UserAnswer) -> Unit, selectedRight: MutableState<Int?>, mistakes: MutableIntState) {
    if (locked || leftDone.contains(i) || wrongPairOf(wrongPair) != null) return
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
    val l = selectedLeftOf(selectedLeft) ?: return
    val r = selectedRightOf(selectedRight) ?: return
    if (normalize(ex.pairs[l].second) == normalize(ex.pairs[r].second)) {
        leftDone.add(l)
        rightDone.add(r)
        setSelectedLeft(selectedLeft, null)
        setSelectedRight(selectedRight, null)
        if (leftDone.size == ex.pairs.size) onAnswer(UserAnswer.Matched(mistakesOf(mistakes)))
    } else {
        setMistakes(mistakes, mistakesOf(mistakes) + 1)
        setWrongPair(wrongPair, l to r)
    }
}

/**
 * Colours come from the state. Done tiles are flat with depth 0, greyed out and passed enabled =
 * false.
 */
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
        color = bg,
        shadowColor = border,
        borderColor = border,
        depth = if (state == MatchState.Done) 0.dp else 4.dp,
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

/**
 * Two equal-width cards for true and false; the title asks to listen first only when the statement
 * has audio. Each tap stores and reports Bool(value), so changing one's mind reports again.
 */
@Composable
private fun TrueFalseView(ex: TrueFalse, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit) {
    val selected = remember { mutableStateOf<Boolean?>(null) }
    InstructionTitle(if (ex.audio != null) "Écoute, puis réponds : vrai ou faux ?" else "Vrai ou faux ?")
    ex.audio?.let { ListenButtons(it, language) }
    QuestionBubble(ex.statement, language)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(true to "👍  Vrai", false to "👎  Faux").forEach { (value, label) ->
            OptionCard(
                text = label,
                selected = selected.value == value,
                enabled = !locked,
                onClick = { selected.value = value; onAnswer(UserAnswer.Bool(value)) },
                modifier = Modifier.weight(1f).height(84.dp),
                centered = true,
            )
        }
    }
}

@Composable
private fun TypeAnswerView(ex: TypeAnswer, locked: Boolean, language: String, onAnswer: (UserAnswer?) -> Unit) {
    InstructionTitle(ex.instruction)
    QuestionBubble(ex.prompt, language)
    // Toute expression mathématique — dans la question ou la réponse — passe au clavier math.
    val math = !isLanguageCourse(language) && (looksMathematical(ex.prompt) || ex.answers.any { looksMathematical(it) })
    AnswerField(locked, onAnswer, minHeight = 110.dp, fontSize = 20, capitalization = KeyboardCapitalization.None, mathBar = math)
}

/**
 * Display state of a match tile, computed by stateOf and drawn by MatchTile.
 */
private enum class MatchState { Idle, Selected, Wrong, Done }

private fun looksMathematical(text: String): Boolean {
    // La réponse contient un symbole (√, exposant) ou un opérateur entre deux nombres/lettres.
    if (text.any { it in "⁰¹²³⁴⁵⁶⁷⁸⁹⁻⁺ⁿ·×÷√^=²³" }) return true
    // Three alternatives. The first is a digit, then one of + - * / = < >, then a digit, letter or
    // "(", as in "3 + x". The second is a digit followed by a, b, c, d, n, x, y or z at a word
    // end, as in "2x" or "3n". The third is a bracket before a digit, as in "(4". Text such as
    // "page 12" matches none of them.
    return Regex("\\d\\s*[+\\-*/=<>]\\s*[\\dA-Za-z(]|\\d[a-dnxyz]\\b|\\(\\s*\\d").containsMatchIn(text)
}

/**
 * `true` pour un cours de langue étrangère : la langue ne commence pas par `fr`.
 */
private fun isLanguageCourse(language: String): Boolean = !language.startsWith("fr")

/**
 * Shared input for typed and open answers. It holds its own TextFieldValue and reports each edit
 * through updateAnswer; when mathBar is set, it shows the exponent toggle and six symbol keys
 * above the field.
 */
@Composable
private fun AnswerField(
    locked: Boolean,
    onAnswer: (UserAnswer?) -> Unit,
    minHeight: Dp,
    fontSize: Int,
    capitalization: KeyboardCapitalization,
    mathBar: Boolean
) {
    var value by remember { mutableStateOf(TextFieldValue("")) }
    // Affects only how newly typed text is stored; existing text is never converted back or forth.
    var exponentMode by remember { mutableStateOf(false) }

    if (mathBar) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            MathKey(
                label = if (exponentMode) "xⁿ Exposant ✓" else "xⁿ Exposant",
                selected = exponentMode,
                enabled = !locked
            ) { exponentMode = !exponentMode }
            for (symbol in listOf("·", "×", "÷", "√", "(", ")")) {
                MathKey(symbol, selected = false, enabled = !locked) {
                    // Symbols are inserted as they are, even in exponent mode, since this path
                    // skips the superscript conversion.
                    insertAtSelection(value, symbol, onAnswer) { value = it }
                }
            }
        }
        if (exponentMode) {
            Text(
                "Mode exposant : les chiffres et le signe - s'écrivent en petit (ex. 10⁻⁵). Touche à nouveau pour revenir.",
                color = Duo.blueDark,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = { newValue ->
            if (exponentMode && newValue.text.length > value.text.length) {
                // Seule la partie nouvellement saisie (entre préfixe et suffixe communs) passe en exposant.
                val prefix = value.text.commonPrefixWith(newValue.text).length
                // Caps the shared suffix so it cannot overlap the shared prefix. When "aa" becomes
                // "aaa", the prefix is 2 and the common suffix is 2. Without the cap, end would be
                // 1, before the prefix, and substring would throw; capped, the suffix is 0 and the
                // inserted text is "a".
                val suffix = minOf(
                    value.text.length - prefix,
                    newValue.text.commonSuffixWith(value.text).length
                )
                // Worked case: "10" becoming "10-5" gives prefix 2, suffix 0 and end 4, so "-5" is
                // inserted and the stored text becomes "10⁻⁵".
                val end = newValue.text.length - suffix
                val inserted = newValue.text.substring(prefix, end)
                // Each character maps to exactly one, so the rebuilt text keeps newValue's length
                // and the copied selection still points at valid positions.
                val converted = inserted.map { toSuperscript[it] ?: it }.joinToString("")
                val converted2 =
                    newValue.text.substring(0, prefix) +
                        converted +
                        newValue.text.substring(end)
                updateAnswer(
                    newValue.copy(text = converted2),
                    onAnswer
                ) { value = it }
            } else {
                // Deletions and same-length replacements, or any edit outside exponent mode, are
                // stored unchanged.
                updateAnswer(newValue, onAnswer) { value = it }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        enabled = !locked,
        textStyle = TextStyle(color = Duo.text, fontSize = fontSize.sp),
        placeholder = { Text("Ta réponse") },
        shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(capitalization = capitalization, autoCorrectEnabled = false),
    )
}

/**
 * Stores the new field value, then reports it. Whitespace-only text reports null and so counts as
 * no answer, while any other text is passed untrimmed.
 */
private fun updateAnswer(
    value: TextFieldValue,
    onAnswer: (UserAnswer?) -> Unit,
    setValue: (TextFieldValue) -> Unit
) {
    setValue(value)
    onAnswer(if (value.text.isBlank()) null else UserAnswer.Text(value.text))
}

/**
 * Replaces the current selection with the symbol, or inserts it at the cursor when the selection
 * is collapsed, and leaves the cursor just after it.
 */
private fun insertAtSelection(
    value: TextFieldValue,
    symbol: String,
    onAnswer: (UserAnswer?) -> Unit,
    setValue: (TextFieldValue) -> Unit
) {
    // The ends are ordered first because a backward selection has its start after its end. Text
    // "ab" selected from 2 back to 0, with "√", gives "√" and cursor 1.
    val start = minOf(value.selection.start, value.selection.end)
    val end = maxOf(value.selection.start, value.selection.end)
    val text = value.text.replaceRange(start, end, symbol)
    updateAnswer(TextFieldValue(text, TextRange(start + symbol.length)), onAnswer, setValue)
}

/**
 * Keyboard key for the maths bar: selected swaps in the blue palette, and the 44 dp minimum width
 * keeps single-symbol keys at least 44 by 44.
 */
@Composable
private fun MathKey(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(44.dp).widthIn(min = 44.dp),
        color = if (selected) Duo.blueLight else Color.White,
        borderColor = if (selected) Duo.blueSoft else Duo.gray,
        shadowColor = if (selected) Duo.blueSoft else Duo.gray,
        shape = RoundedCornerShape(10.dp),
        depth = 3.dp,
        enabled = enabled,
    ) {
        Text(
            label,
            color = if (selected) Duo.blueDark else Duo.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
    }
}

// Carte bleue « TEXTE » qui affiche un texte de contexte traduisible.
@Composable
private fun ContextCard(text: String, language: String) {
    // The first padding, placed before the background, leaves a 16 dp gap under the card outside
    // the blue area; the second padding is the inner margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .background(Duo.blueLight, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Text("📄 TEXTE", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Duo.blueDark)
        Spacer(Modifier.height(6.dp))
        TranslatableText(text = text, language = language, fontSize = 17.sp, lineHeight = 25.sp)
    }
}

// Réponse ouverte corrigée par l'IA : grand champ de saisie.
@Composable
private fun OpenAnswerView(
    ex: OpenAnswer, locked: Boolean, language: String, onAnswer: (UserAnswer?) -> Unit
) {
    InstructionTitle(ex.instruction)
    QuestionBubble(ex.question, language)
    // Uses the same maths-bar rule as typed answers, applied to the question and the model answer;
    // sentence capitalization suits prose replies.
    AnswerField(locked, onAnswer, minHeight = 140.dp, fontSize = 18,
        capitalization = KeyboardCapitalization.Sentences,
        mathBar = !isLanguageCourse(language) && (looksMathematical(ex.question) || looksMathematical(ex.modelAnswer)))
    Text(
        "🤖 Ta réponse sera corrigée par l'IA.",
        fontSize = 13.sp, color = Duo.textLight,
        modifier = Modifier.padding(top = 8.dp)
    )
}
