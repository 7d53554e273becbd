package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.ui.components.Duo

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WordOrderView(
    order: WordOrder,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer?) -> Unit,
) {
    // Shuffled once and kept across recompositions, so tiles don't reorder while the answer is
    // built.
    val shuffled = remember { (order.answer + order.distractors).shuffled() }
    // Holds indices into shuffled, in tap order, not words, so repeated words stay separate tiles.
    val selected = remember { mutableStateListOf<Int>() }
    // An empty selection reports null, not an empty word list.
    val report = {
        onAnswer(
            if (selected.isEmpty()) null
            else UserAnswer.Words(selected.map { shuffled[it] })
        )
    }
    InstructionTitle(order.instruction)
    // Audio takes precedence; the prompt shows only without audio.
    if (order.audio != null) ListenButtons(order.audio, language)
    else order.prompt?.let { QuestionBubble(it, language) }

    // Answer area: the sentence being built, drawn over two ruled lines.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 116.dp)
            .drawBehind {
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
                // Removes the stored index by value, not by position; the word returns to its
                // source slot and later words close the gap.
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
