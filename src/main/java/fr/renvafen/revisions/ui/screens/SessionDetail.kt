/*
 * Formats a score and a duration, and shows one finished session in a dialog. The dialog's first
 * line joins the session time, the duration and the count of correct answers. Each stored item is
 * then matched back to its catalogue exercise through its key to get a summary. When that lookup
 * fails for any reason, the raw key is shown instead, so a stale or malformed item still appears.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.SessionRecord
import fr.renvafen.revisions.data.formatDateTime
import fr.renvafen.revisions.model.summary
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.ScrollColumn

/** Couleur d'un score en % : vert dès 80, orange dès 50, rouge en dessous. */
fun scoreColor(score: Int): Color = when {
    // The thresholds are inclusive: 80 is green, 79 and 50 are orange, and 49 is red.
    score >= 80 -> Duo.greenDark
    score >= 50 -> Duo.orange
    else -> Duo.red
}

/** Pastille du score en %, dans sa couleur. */
@Composable
fun ScoreChip(score: Int) {
    // The clip comes before the background, so the grey fill takes the rounded shape.
    Text("$score %", Modifier.clip(RoundedCornerShape(8.dp)).background(Duo.grayLight)
        .padding(horizontal = 8.dp, vertical = 2.dp),
        color = scoreColor(score), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}

/** Durée lisible : « 45 s », « 3 min 05 s ». */
fun formatDuration(seconds: Int): String =
    if (seconds < 60) "$seconds s" else "${seconds / 60} min ${(seconds % 60).toString().padStart(2, '0')} s"

/** Détail d'une séance : quand, combien de justes, et chaque question avec la réponse donnée. */
@Composable
fun SessionDetailDialog(session: SessionRecord, onDismiss: () -> Unit) {
    // The clock is used only to find the UTC offset for the session's own timestamp.
    val clock = LocalPlatform.current.clock
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fermer") } },
        title = { Text(sessionDisplayTitle(session)) },
        text = {
            ScrollColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The offset is asked for at session.atMillis rather than now, so the time shown
                // uses the offset in force when the session took place. For example, 185 seconds
                // reads « 3 min 05 s ».
                Text("${formatDateTime(session.atMillis, clock.utcOffsetMinutes(session.atMillis))} · " +
                    "${formatDuration(session.durationSec)} · ${session.correct} justes sur ${session.total}",
                    color = Duo.textLight, fontSize = 13.sp)
                session.items.sortedWith(SessionOkComparator()).forEach { item ->
                    // La clé « leçonId#index » désigne l'exercice dans le catalogue.
                    val exercise = runCatching {
                        // runCatching turns an unknown lesson, a part after '#' that is not a
                        // number, or an index past the end of exercises into null. With a key that
                        // has no '#', both substring calls return the whole key.
                        Catalog.lesson(item.key.substringBefore('#')).lesson.exercises[item.key.substringAfter('#').toInt()]
                    }.getOrNull()
                    Column {
                        // ok has three values: true gives a tick, false a cross, and null a plain
                        // bullet.
                        Text((when (item.ok) { true -> "✅ "; false -> "❌ "; null -> "• " }) +
                            (exercise?.summary() ?: item.key), color = Duo.text, fontSize = 14.sp)
                        // Both answers are listed when present. Null ones are dropped, so an item
                        // may show no answer line at all.
                        listOfNotNull(item.answer, item.laterAnswer).forEach {
                            Text("Réponse : $it", color = Duo.textLight, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
        containerColor = Color.White,
    )
}
