/*
 * Builds the lesson detail screen and a separate collapsible preview of theory cards and
 * exercises. The screen finds the lesson by id in Catalog. When the lesson has one card entry per
 * exercise, it groups the exercise indices under their theory parts. Otherwise it lists them flat
 * after the theory. Each exercise row can be removed or restored through the SyncRepository taken
 * from LocalSync, on a coroutine tied to the screen, and a failure is shown as a warning line.
 * GeneratedContent reuses the same ExerciseDetail view, but keeps its own per-row open state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.activeExerciseCount
import fr.renvafen.revisions.model.alternativesFor
import fr.renvafen.revisions.model.summary
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Détail d'une leçon : la théorie, les exercices prévus par
 * partie, les exercices retirés, et un lancement rapide « Essayer la leçon ».
 */
@Composable
fun LessonDetailScreen(lessonId: String, onBack: () -> Unit, onTry: () -> Unit) {
    // Null when no catalog entry has this id, for example after the lesson was deleted; only that
    // case shows the fallback screen.
    val ref = Catalog.allLessons.firstOrNull { it.lesson.id == lessonId }
    if (ref == null) {
        Column(Modifier.fillMaxSize()) {
            BackHeader("Leçon", onBack)
            Text("Cette leçon n'existe plus.", modifier = Modifier.padding(20.dp),
                color = Duo.textLight)
        }
        // Stops here, so the rest of the body never runs with a null reference.
        return
    }
    // Relit la leçon dans le catalogue, sinon celle de la référence.
    val lesson = Catalog.allLessons.firstOrNull { it.lesson.id == lessonId }?.lesson ?: ref.lesson
    // Grouping by part needs exactly one card index per exercise. With 5 exercises and 5 entries
    // the rows go under their parts; with 5 exercises and 0 entries they fall back to the flat
    // list at the end.
    val byCard = lesson.exerciseCards.size == lesson.exercises.size
    // The linked map keeps keys in first-seen order. For exerciseCards [0, 0, 1] it yields {0: [0,
    // 1], 1: [2]}; in flat mode every index lands under the single null key.
    val groups = linkedMapOf<Int?, MutableList<Int>>()
    lesson.exercises.indices.forEach { gi ->
        val key = if (byCard) lesson.exerciseCards[gi] else null
        groups.getOrPut(key) { mutableListOf() }.add(gi)
    }
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()
    // Remembered so the message survives recomposition; a later successful toggle clears it back
    // to null.
    var error by remember { mutableStateOf<String?>(null) }

    // Closes over scope, sync, lesson and error, so rows only pass an index and the new removed
    // state. The coroutine runs in the remembered scope, which Compose cancels when the screen
    // leaves composition.
    fun toggleRemoved(index: Int, removed: Boolean) {
        scope.launch {
            runCatching { sync.setRemoved(lesson.id, index, removed) }
                .onSuccess { error = null }
                .onFailure { error = it.message }
        }
    }

    Column(Modifier.fillMaxSize()) {
        BackHeader("${lesson.skill.emoji}  ${lesson.title}", onBack)
        // weight(1f) gives the scrolling area all the height left under the fixed header.
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // Breadcrumb of subject, unit and theme; the unit title segment is added only when it
            // is not blank.
            Text(
                "${ref.subject.emoji} ${ref.subject.name} · ${ref.subject.unitLabel} ${ref.unit.number}" +
                    (if (ref.unit.title.isNotBlank()) " · ${ref.unit.title}" else "") +
                    " · ${ref.theme.emoji} ${ref.theme.name}",
                color = Duo.textLight, fontSize = 13.sp,
            )
            // The removed and flagged segments appear only when their collections are non-empty,
            // so a clean lesson shows just the part and exercise counts.
            Text(
                "${lesson.theory.size} partie(s) · ${lesson.activeExerciseCount} exercice(s) proposé(s)" +
                    (if (lesson.removed.isNotEmpty()) " · ${lesson.removed.size} retiré(s)" else "") +
                    (if (lesson.flagged.isNotEmpty()) " · 🚩 ${lesson.flagged.size} signalé(s)" else ""),
                color = Duo.textLight, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "Trop d'exercices ? « Retirer » en enlève un des séances (il reste gardé et peut être remis).",
                color = Duo.textLight, fontSize = 12.sp,
            )
            // Rendered only while a toggle failure message is stored.
            error?.let {
                Text("⚠️ $it", color = Duo.redDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            DuoButton("▶  Essayer la leçon", onClick = onTry, color = Duo.blue,
                shadowColor = Duo.blueDark)

            // The card position ti is the same key used in groups, so part 1 on screen (ti = 0)
            // pairs with exercises whose card index is 0.
            lesson.theory.forEachIndexed { ti, card ->
                SectionTitle("📖 Partie ${ti + 1} : ${card.title}", modifier = Modifier.padding(top = 18.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(Color.White, shape = RoundedCornerShape(14.dp))
                        .border(
                            2.dp, Duo.gray,
                            RoundedCornerShape(14.dp)
                        )
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(card.body, color = Duo.text, fontSize = 14.sp)
                    card.examples.forEach { ex ->
                        Text(
                            "• ${ex.text}" +
                                (if (ex.translation.isNotBlank()) " — ${ex.translation}" else ""),
                            color = Duo.textLight, fontSize = 13.sp,
                        )
                    }
                }
                if (byCard) {
                    // A part with no exercises has no map entry and gets an empty list. The
                    // planned count leaves out removed and flagged indices: items [0, 1, 2] with 1
                    // removed and 2 flagged gives 1. All three rows are still listed.
                    val items = groups[ti] ?: emptyList()
                    Text(
                        if (items.isEmpty()) "Aucun exercice pour cette partie."
                        else "✏️ ${items.count { it !in lesson.removed && it !in lesson.flagged }} exercice(s) prévu(s)",
                        color = Duo.purpleDark, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // ::toggleRemoved resolves to the local function above, whose (Int, Boolean)
                    // shape matches onRemove, not to the top-level one with more parameters.
                    items.forEach { gi -> ExerciseRow(lesson, gi, onRemove = ::toggleRemoved) }
                }
            }
            // Flat fallback; the header count includes removed and flagged exercises, unlike the
            // per-part count.
            if (!byCard && lesson.exercises.isNotEmpty()) {
                SectionTitle("✏️ Exercices prévus (${lesson.exercises.size})",
                    modifier = Modifier.padding(top = 18.dp))
                Text(
                    "Pas encore rangés par partie : ils le seront la première fois qu'on révise une seule partie.",
                    color = Duo.textLight, fontSize = 12.sp,
                )
                lesson.exercises.indices.forEach { gi -> ExerciseRow(lesson, gi, onRemove = ::toggleRemoved) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Retire un exercice des séances ou l'y remet, dans la portée de l'écran ; un échec s'affiche dans
 * [error] au lieu de remonter.
 */
internal fun toggleRemoved(
    scope: CoroutineScope,
    sync: SyncRepository,
    lesson: Lesson,
    error: MutableState<String?>,
    index: Int,
    removed: Boolean,
) {
    // Launches in the caller's scope and only writes error on failure; it never clears an earlier
    // message.
    scope.launch {
        runCatching { sync.setRemoved(lesson.id, index, removed) }
            .onFailure { error.value = it.message }
    }
}

/** Une ligne d'exercice avec retrait/remise et détail déroulable (variantes). */
@Composable
private fun ExerciseRow(
    lesson: Lesson,
    index: Int,
    onRemove: (Int, Boolean) -> Unit,
) {
    // index must be a valid position in lesson.exercises; the caller passes indices taken from
    // that list.
    val ex = lesson.exercises[index]
    val alts = lesson.alternativesFor(index)
    // Keyed on lesson id and index, so a row reused for another exercise starts collapsed again.
    var expanded by remember(lesson.id, index) { mutableStateOf(false) }
    val flagged = index in lesson.flagged
    val removed = index in lesson.removed
    // Tapping anywhere on the card toggles expansion; the border turns red when the exercise is
    // flagged.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(2.dp,
                if (flagged) Duo.redLight else Duo.gray,
                RoundedCornerShape(12.dp))
            .clickable { expanded = !expanded }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Number shown is index + 1; collapsed rows cut the summary to two lines.
            Text(
                "${index + 1}. ${if (flagged) "🚩 " else ""}${if (removed) "(retiré) " else ""}${ex.summary()}",
                modifier = Modifier.weight(1f),
                color = if (removed) Duo.grayDark else Duo.text,
                fontSize = 14.sp,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
            )
            // Sends the opposite of the current state: a removed row asks to restore (false), an
            // active one asks to remove (true). Its own clickable takes the tap, so pressing it
            // does not also expand the row.
            Text(
                if (removed) "↩ Remettre" else "🗑 Retirer",
                color = if (removed) Duo.greenDark else Duo.redDark,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onRemove(index, !removed) }
                    .padding(6.dp),
            )
            Text(if (expanded) "▲" else "▼", color = Duo.grayDark, fontSize = 12.sp)
        }
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            ExerciseDetail(ex)
            // Difficulty 1 reads "facile" and 3 reads "difficile"; any other value, such as 2 or
            // 0, reads "moyenne".
            Text(
                "Difficulté : ${when (ex.difficulty) { 1 -> "facile"; 3 -> "difficile"; else -> "moyenne" }} " +
                    "· 🎲 ${alts.size} variante(s)",
                color = Duo.textLight, fontSize = 12.sp,
            )
            // Notes are keyed by the index as text, so exercise index 4 looks up "4"; no line
            // appears when there is no note.
            lesson.flagNotes[index.toString()]?.let { note ->
                Text("🚩 Signalé : $note", color = Duo.redDark, fontSize = 12.sp)
            }
            // Alternatives are numbered from 1 in the order alternativesFor returns them.
            alts.forEachIndexed { ai, a ->
                Text("🎲 Variante ${ai + 1} : ${a.summary()}",
                    color = Duo.textLight, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Aperçu déroulable de cartes de théorie et d'exercices : chaque carte
 * s'ouvre pour lire son texte et ses exemples, et chaque exercice pour
 * voir son détail.
 */
@Composable
fun GeneratedContent(
    theory: List<TheoryCard>,
    exercises: List<Exercise>,
    new: Boolean = false,
) {
    // new only adds the "nouvelle(s)" and "nouvel(s)" wording to the headings; an empty list hides
    // its whole section.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (theory.isNotEmpty()) {
            Text(
                "📖 ${theory.size} ${if (new) "nouvelle(s) " else ""}carte(s) de théorie",
                color = Duo.text, fontWeight = FontWeight.Bold,
            )
            theory.forEachIndexed { i, card -> TheoryPreviewRow(i, card) }
        }
        if (exercises.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                "✏️ ${exercises.size} ${if (new) "nouvel(s) " else ""}exercice(s)",
                color = Duo.text, fontWeight = FontWeight.Bold,
            )
            // Counts exercises per skill. For example, three exercises of one skill and one of
            // another give two entries, with counts 3 and 1.
            val byType = exercises.groupingBy { it.skill }.eachCount()
            Text(
                byType.entries.joinToString("  ·  ") { (sk, n) -> "${sk.emoji} ${sk.label} : $n" },
                color = Duo.textLight, fontSize = 13.sp,
            )
            exercises.forEachIndexed { i, ex -> ExercisePreviewRow(i, ex) }
        }
        Text(
            "Touchez une carte ou un exercice pour le lire en entier.",
            color = Duo.textLight, fontSize = 12.sp,
        )
    }
}

/**
 * Shared frame for both preview rows. Clipping comes before clickable so the press ripple stays
 * inside the rounded corners.
 */
@Composable
private fun PreviewBox(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Duo.gray.copy(alpha = 0.25f),
                RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun TheoryPreviewRow(index: Int, card: TheoryCard) {
    // remember(card) resets open to closed whenever a different card value is shown at this
    // position.
    var open by remember(card) { mutableStateOf(false) }
    PreviewBox(onClick = { open = !open }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${index + 1}. ${card.title}",
                modifier = Modifier.weight(1f),
                color = Duo.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            Text(if (open) "▲" else "▼", color = Duo.grayDark, fontSize = 12.sp)
        }
        if (open) {
            Spacer(Modifier.height(6.dp))
            Text(card.body, color = Duo.text, fontSize = 14.sp)
            card.examples.forEach { ex ->
                Text(
                    "• ${ex.text}" +
                        (if (ex.translation.isNotBlank()) " — ${ex.translation}" else ""),
                    color = Duo.textLight, fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
private fun ExercisePreviewRow(index: Int, exercise: Exercise) {
    // Same reset rule as the theory row, keyed on the exercise value.
    var open by remember(exercise) { mutableStateOf(false) }
    PreviewBox(onClick = { open = !open }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${index + 1}. ${exercise.skill.emoji} ${exercise.summary()}",
                modifier = Modifier.weight(1f),
                color = Duo.text, fontSize = 14.sp,
                maxLines = if (open) Int.MAX_VALUE else 2,
            )
            Text(if (open) "▲" else "▼", color = Duo.grayDark, fontSize = 12.sp)
        }
        if (open) {
            Spacer(Modifier.height(6.dp))
            // Opens the same detail view that the lesson screen shows for an expanded exercise
            // row.
            ExerciseDetail(exercise)
        }
    }
}
