package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable

// ---------------- Vues ----------------

@Composable
private fun ScanChoice(emoji: String, title: String, text: String, onClick: () -> Unit) = Pressable(
    onClick = onClick,
    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    background = Color.White,
    borderColor = Duo.gray,
    shadow = Duo.gray,
    contentAlignment = Alignment.CenterStart
) {
    // Vertical centring keeps the 36sp emoji level with the two-line text block beside it.
    Row(androidx.compose.ui.Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 36.sp)
        Spacer(androidx.compose.ui.Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the emoji and the 14dp gap, so
        // a long title or description wraps inside the card instead of overflowing.
        Column(androidx.compose.ui.Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.ExtraBold, color = Duo.text, fontSize = 18.sp)
            Text(text, color = Duo.textLight, fontSize = 14.sp)
        }
    }
}
