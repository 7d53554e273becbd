package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.TranslatableText
import kotlinx.coroutines.delay

val answerFont = FontFamily.Cursive

enum class SlotState { Empty, Correct, Wrong }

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

@Composable
private fun ListenButtons(text: String, language: String) {
    val platform = LocalPlatform.current
    val speaker = platform.speaker

    // Prononciation automatique au chargement de l'exercice
    LaunchedEffect(text) {
        // Keyed on text only, so a new text cancels this pending delay and restarts it, and only
        // the latest text is spoken automatically. Recompositions never replay it, and neither
        // does a change of language alone.
        delay(350)
        speaker.speak(text, language = language)
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A manual replay uses the same arguments as the automatic one, with no delay.
        Pressable(
            onClick = { speaker.speak(text, language = language) },
            modifier = Modifier.size(120.dp, 100.dp),
            bg = Duo.blue,
            shadow = Duo.blueDark,
            shape = RoundedCornerShape(20.dp),
            depth = 6.dp,
        ) { Text("🔊", fontSize = 42.sp) }
        Spacer(Modifier.width(16.dp))
        // Speaks the same text and language as the main button, with slow set. Depth is left to
        // Pressable's default.
        Pressable(
            onClick = { speaker.speak(text, language = language, slow = true) },
            modifier = Modifier.size(76.dp, 72.dp),
            bg = Duo.blue,
            shadow = Duo.blueDark,
            shape = RoundedCornerShape(18.dp),
        ) { Text("🐢", fontSize = 36.sp) }
    }
    // This sits after the Row, so the caller's layout gets two children, with the gap below the
    // buttons.
    Spacer(Modifier.height(16.dp))
}
