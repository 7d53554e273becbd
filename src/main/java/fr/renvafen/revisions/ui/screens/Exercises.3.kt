package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OrderSentences
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable

@Composable
private fun InstructionTitle(text: String) {
    Text(
        text = text,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = Duo.gray
    )
}

/**
 * Selectable answer card. The selected state switches the background, text and border to the blue
 * palette.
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
    // contentColor takes the border colour, while the text colour is set explicitly below.
    Pressable(
        onClick = onClick,
        modifier = modifier,
        containerColor = bg,
        contentColor = border,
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
 * The text is transparent so the box takes the width of a tile with that text. The 48dp height and
 * 3dp bottom padding match WordTile's height and shadowHeight, so this keeps a tile-sized gap.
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
    // Holds an original option index, not a display position.
    var selected by remember { mutableStateOf<Int?>(null) }
    // Shuffled once and kept across recompositions, so the display order stays stable. Taps still
    // report the original option index, so answers can be checked against ex.options regardless of
    // the shuffle.
    val order = remember { ex.options.indices.shuffled() }

    InstructionTitle(ex.instruction)
    ex.audio?.let { ListenButtons(it, language) }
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

@Composable
private fun FillBlankView(
    data: FillBlank,
    enabled: Boolean,
    onAnswer: (UserAnswer) -> Unit
) {
    var text by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    // False until Done has been pressed. After that it is re-evaluated against the current field
    // text on each recomposition.
    val isCorrect = submitted && Correction.isTextCorrect(text, data.answer)
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color.White,
        focusedBorderColor = Duo.blueSoft,
        unfocusedBorderColor = Duo.gray,
        disabledBorderColor = if (!enabled && isCorrect) Color(0xFF4CAF50) else Duo.gray,
        cursorColor = Duo.blueSoft
    )

    InstructionTitle(data.instruction)
    Spacer(Modifier.height(10.dp))
    // A disabled Pressable with a no-op click is used here purely as a styled, non-interactive
    // card.
    Pressable(
        onClick = {},
        modifier = Modifier.fillMaxWidth(),
        containerColor = Duo.blueLight,
        contentColor = Duo.blueDark,
        borderColor = Duo.gray,
        enabled = false
    ) {
        Text(
            data.phrase.replace("...", "______"),
            modifier = Modifier.padding(16.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = Duo.blueDark
        )
    }
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        placeholder = { Text("Ton mot", color = Duo.gray) },
        textStyle = androidx.compose.ui.text.TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = Duo.text
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            submitted = true
            onAnswer(UserAnswer.Text(text))
        }),
        shape = RoundedCornerShape(12.dp),
        colors = colors
    )
    // When locked, a correct answer echoes what was typed. Otherwise, including when Done was
    // never pressed, the expected answer is shown.
    if (!enabled) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (isCorrect) "Réponse correcte : $text"
            else "Réponse correcte : ${data.answer}",
            fontWeight = FontWeight.Bold,
            color = if (isCorrect) Color(0xFF4CAF50) else Color(0xFFF44336),
            fontSize = 14.sp
        )
    }
}

@Composable
private fun OrderSentencesView(
    data: OrderSentences,
    enabled: Boolean,
    tts: TtsPlayer,
    language: String,
    onAnswer: (UserAnswer) -> Unit
) {
    var selection by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Kept as a set for membership checks and rebuilt only when selection changes.
    val usedIndexes = remember(selection) { selection.toSet() }
    val placedTexts = selection.map { data.sentences[it] }

    InstructionTitle(data.instruction)
    Spacer(Modifier.height(12.dp))
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, Duo.gray, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (placedTexts.isEmpty()) {
            Text("Clique sur les étiquettes dans l’ordre", color = Duo.gray, fontSize = 13.sp)
        }
        // Placed tiles have a no-op click, so a single tile cannot be removed. Only the reset
        // button clears placements.
        placedTexts.forEach { s ->
            WordTile(text = s, enabled = enabled, onClick = {}, selected = true)
        }
    }
    Spacer(Modifier.height(12.dp))
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        data.sentences.forEachIndexed { index, s ->
            val selected = index in usedIndexes
            OptionChip(
                text = s,
                selected = selected,
                enabled = enabled,
                onClick = {
                    if (!selected) {
                        val next = selection + index
                        selection = next
                        if (next.size == data.sentences.size) {
                            // The answer carries sentence texts, not indices. Two identical
                            // sentences are therefore interchangeable in the result.
                            onAnswer(UserAnswer.OrderedTextList(next.map { data.sentences[it] }))
                        }
                    }
                }
            )
        }
    }
    if (enabled) {
        Spacer(Modifier.height(10.dp))
        // Reset only clears local placements. An answer already sent through onAnswer is not taken
        // back.
        TextButton(onClick = { selection = emptyList() }, modifier = Modifier.fillMaxWidth()) {
            Text("Réinitialiser", color = Duo.gray, fontSize = 14.sp)
        }
        if (placedTexts.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = placedTexts.joinToString(", "),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = Duo.gray,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun WordTile(text: String, onClick: () -> Unit, enabled: Boolean, selected: Boolean = false) {
    val bg = if (selected) Duo.blueLight else Color.White
    val fg = if (selected) Duo.blueDark else Duo.text
    val border = if (selected) Duo.blueSoft else Duo.gray
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(48.dp),
        containerColor = bg,
        contentColor = border,
        borderColor = border,
        shape = RoundedCornerShape(12.dp),
        shadowHeight = 3.dp,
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
