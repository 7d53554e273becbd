package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.ui.components.Duo

// Sentence with a blank, filled by picking one of the shuffled words below it.
@Composable
private fun FillBlankView(blank: FillBlank, locked: Boolean, onAnswer: (UserAnswer) -> Unit) {
    var selected by remember { mutableStateOf<String?>(null) }
    // Shuffled only once per composition, so the tile order stays put when a pick triggers
    // recomposition.
    val options = remember { blank.options.shuffled() }

    // For "Le chat ___ noir" this gives ["Le chat ", " noir"]. With no marker there is one part,
    // and the chosen word is appended at the end.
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
                    // Shows the underlined placeholder until a word is picked.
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
