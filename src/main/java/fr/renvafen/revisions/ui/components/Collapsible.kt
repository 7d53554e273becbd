/*
 * Draws a clickable section header with an arrow and returns whether the section is open, so the
 * caller decides whether to show the section body. The open flag is read from the platform store
 * once per key, and defaultOpen is used when nothing is saved. Every click flips the flag and
 * writes it back as "true" or "false", so the state outlives recomposition and later sessions
 * under the same key.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.platform.LocalPlatform

/**
 * Titre de section pliable (accordéon)
 * L'état ouvert est enregistré dans le store sous [key] et renvoyé par la fonction.
 */
@Composable
fun CollapsibleTitle(
    title: String,
    key: String,
    modifier: Modifier = Modifier,
    defaultOpen: Boolean = true
): Boolean {
    val store = LocalPlatform.current.store
    // Keyed on key, so passing a different key re-reads the store. Any saved value other than
    // "true", including "false", gives a closed section.
    var open by remember(key) {
        val saved = store.getString(key)
        mutableStateOf(if (saved != null) saved == "true" else defaultOpen)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable {
                open = !open
                store.putString(key, open.toString())
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the title take the remaining width, which pushes the arrow to the end
        // of the row.
        SectionTitle(title, modifier = Modifier.weight(1f))
        Text(
            text = if (open) "▲" else "▼",
            color = Duo.GrayDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
    return open
}
