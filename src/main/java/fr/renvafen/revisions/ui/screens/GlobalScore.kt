/*
 * Builds a clickable card that pools the correct and total answers of past sessions into one
 * percentage, gives it a rating band, and compares the most recent sessions with the older ones to
 * show a trend. The sessions are filtered and sorted once, newest first. Every figure on the card
 * then comes from pooledScore over a slice of that list: the whole list, the recent and older
 * parts, and six seven-day windows ending today. A non-null childName only changes the wording to
 * the third person. When no kept session has questions, just the title and a prompt are shown.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.ChildProgress
import fr.renvafen.revisions.data.SessionRecord
import fr.renvafen.revisions.ui.components.Duo
import kotlin.math.roundToInt

// Note globale : score pondéré par le nombre de questions, progression (2 moitiés),
// 6 dernières semaines. Couleurs alignées sur scoreColor.

private const val RECENT = 10
/**
 * Number of week bars; window w ends w*7 days before today.
 */
private const val WEEKS = 6

/**
 * @param progress la progression à agréger (globale ou d'un enfant)
 * @param childName si non null : mode parent ("…DE X", tournures à la 3e personne)
 */
@Composable
fun GlobalScoreCard(
    progress: ChildProgress,
    today: Long,
    onOpen: () -> Unit,
    childName: String? = null,
) {
    // Ids of the subjects listed in Catalog. A session is kept only if at least one of its
    // subjects is among them, so sessions on other subjects count nowhere on the card.
    val learnableSubjects = Catalog.subjects.map { it.id }.toSet()
    // Sessions with no questions are dropped so they add nothing to sessions.size or to the split.
    // Sorting newest first makes take(half) the recent slice.
    val sessions = progress.sessions
        .filter { it.total > 0 && sessionSubjects(it).any { s -> s.id in learnableSubjects } }
        .sortedByDescending { it.atMillis }
    // Séances récentes : 10 dès 20 séances, sinon la moitié la plus récente
    val half = if (sessions.size >= 20) RECENT else sessions.size / 2
    val recentSessions = sessions.take(half)
    val olderSessions = sessions.drop(half)
    val score = pooledScore(sessions)
    val recent = pooledScore(recentSessions)
    // Below 4 sessions half is under 2, so there is no comparison and trend stays null. From 4
    // sessions on, both slices hold questions, so recent and prev are both non-null.
    val prev = if (half >= 2) pooledScore(olderSessions) else null
    // The difference is in percentage points: recent 78 and prev 70 give +8.
    val trend = if (prev != null && recent != null) recent - prev else null
    val year = Catalog.activeYear

    // Windows run oldest first, so the bars read left to right toward today. With today = 100 they
    // cover days 65..71, 72..78, up to 94..100, each seven days inclusive. A window with no
    // questions gives null.
    val weeks = (WEEKS - 1 downTo 0).map { w ->
        val end = today - w * 7
        pooledScore(sessions.filter { it.day in (end - 6)..end })
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen)
            .padding(16.dp),
    ) {
        Text(
            text = when {
                childName != null -> "📈 NOTE GLOBALE DE ${childName.uppercase()}"
                else -> "📈 MA NOTE GLOBALE"
            },
            color = Duo.textLight,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // score is null only when the filtered list is empty, since every kept session has
        // questions.
        if (score == null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (childName != null) {
                    "Pas encore de séance sur les cours de cette année."
                } else {
                    "Fais quelques révisions pour voir ta note et tes progrès."
                },
                color = Duo.textLight,
                fontSize = 14.sp,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "$score %",
                    color = scoreColor(score),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = when {
                            // Bands are checked from the top down by lower bound, so 89 lands on
                            // "Très bien" and 49 falls through to the last case.
                            score >= 90 -> "Excellent ! 🏆"
                            score >= 80 -> "Très bien ! 🌟"
                            score >= 65 -> "Bien 👍"
                            score >= 50 -> if (childName != null) "Ça vient 💪" else "Ça vient, continue 💪"
                            else -> "À retravailler 🔁"
                        },
                        color = Duo.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        text = (year?.name?.let { "Année $it" } ?: "Cette année") +
                            " · ${sessions.size} séance(s)",
                        color = Duo.textLight,
                        fontSize = 12.sp,
                    )
                    // The null case comes first, so the later comparisons see a non-null trend. A
                    // change within ±2 points counts as stable: trend 2 shows the neutral line and
                    // 3 shows the green one.
                    when {
                        trend == null -> Text(
                            text = when {
                                childName != null -> "Encore quelques séances pour voir la tendance"
                                else -> "Fais encore quelques séances pour voir si tu progresses"
                            },
                            color = Duo.textLight,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The "+" is written by hand because trend is positive here. The negative
                        // branch shows its sign through the number itself.
                        trend >= 3 -> Text(
                            "↗ ${if (childName != null) "En progrès ! " else "Tu progresses ! "}+$trend % de bonnes réponses",
                            color = Duo.greenDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        trend <= -3 -> Text(
                            text = if (childName != null) "↘ Un peu moins bien ces derniers jours ($trend %)" else "Un peu moins bien ces derniers jours, tu vas te rattraper 💪",
                            color = Duo.orange,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        else -> Text(
                            "→ Stable par rapport à avant",
                            color = Duo.textLight,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The averages line appears only alongside a real trend. In that case prev is
                    // non-null too, so it never prints "null %".
                    if (trend != null && recent != null) {
                        Text(
                            text = if (childName != null) {
                                "Moyenne des ${recentSessions.size} dernières séances : $recent % · des ${olderSessions.size} d'avant : $prev %"
                            } else {
                                "Moyenne de tes ${recentSessions.size} dernières séances : $recent % · des ${olderSessions.size} d'avant : $prev %"
                            },
                            color = Duo.textLight,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Minis barres des 6 dernières semaines
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                weeks.forEach { v ->
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = v?.toString() ?: "",
                            color = Duo.textLight,
                            fontSize = 10.sp,
                        )
                        // The height fraction is score/100 clamped to 0.04..0.75. A score of 50
                        // fills half the row and 100 is capped at 0.75, which leaves room for the
                        // label above. A null week uses 4, so it shows the minimum stub in gray.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(((v ?: 4) / 100f).coerceIn(0.04f, 0.75f))
                                .clip(RoundedCornerShape(4.dp))
                                .background(v?.let { scoreColor(it) } ?: Duo.gray),
                        )
                    }
                }
            }
            Text(
                "${if (childName != null) "" else "Tes "}6 dernières semaines",
                modifier = Modifier.padding(top = 4.dp),
                color = Duo.textLight,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Counts are pooled instead of averaging per-session percentages, so longer sessions weigh more.
 * For 9/10 and 2/5 this gives 11/15 = 73.3, rounded to 73, whereas the plain mean of 90 and 40
 * would be 65. It returns null for an empty list or one with no questions, which avoids dividing
 * by zero.
 */
private fun pooledScore(sessions: List<SessionRecord>): Int? {
    val t = sessions.sumOf { it.total }
    if (t == 0) return null
    val c = sessions.sumOf { it.correct }
    return (100.0 * c / t).roundToInt()
}
