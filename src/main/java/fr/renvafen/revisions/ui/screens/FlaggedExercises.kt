/*
 * Shows a dialog for one lesson that lists its flagged exercises and its log of removed flagged
 * variants, and lets the user undo or replace each one. The lesson is read from Catalog on each
 * composition. Every button sets the shared busy flag, clears the error and launches a coroutine
 * that calls one repository method. The finally block clears busy again, and a failure's message
 * is kept for display. ExerciseDetail turns any exercise into a read-only summary, and both lists
 * use it.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.model.explanationText
import fr.renvafen.revisions.model.solutionText
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.ScrollColumn

import kotlinx.coroutines.launch

// Liste les exercices signalés d'une leçon avec leur note, et permet de les
// rétablir ou de les faire remplacer par l'IA.

@Composable
fun FlaggedExercisesDialog(lessonId: String, onDismiss: () -> Unit) {
    // Repository taken from the composition local; all four actions below go through it.
    val repo = LocalSync.current
    val scope = rememberCoroutineScope()
    // One flag shared by all action buttons; while any call runs, every action button is disabled,
    // so this dialog starts at most one repository call at a time. The close button is not gated
    // by it.
    var busy by remember { mutableStateOf(false) }
    // Message of the last failed action; each action resets it to null before starting.
    var error by remember { mutableStateOf<String?>(null) }

    // Looked up by id rather than passed in, so the dialog shows whatever Catalog holds at each
    // composition.
    val lesson = Catalog.allLessons.firstOrNull { it.lesson.id == lessonId }?.lesson
    // With an unknown lesson, or one with neither flagged ids nor log entries, the dialog closes
    // itself. onDismiss runs inside LaunchedEffect, not directly during composition, and the Unit
    // key fires it once while this branch stays composed. The return skips building the
    // AlertDialog.
    if (lesson == null || (lesson.flagged.isEmpty() && lesson.flagLog.isEmpty())) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🚩 ${lesson.title}", fontWeight = FontWeight.ExtraBold) },
        text = {
            ScrollColumn(
                modifier = Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Ces exercices ont été signalés et sont retirés des révisions. " +
                        "« Rétablir » les remet si le signalement n'était pas justifié, " +
                        "ou faites-les remplacer par l'IA (environ 1 centime).",
                    color = Duo.TextLight, fontSize = 13.sp,
                )
                // A caught exception with a null message leaves error null, so that failure shows
                // no warning line.
                error?.let {
                    Text("⚠️ $it", color = Duo.RedDark, fontWeight = FontWeight.Bold)
                }
                // Text indicator only; the buttons are already disabled by busy.
                if (busy) Text("🔄 En cours…", color = Duo.TextLight)

                // This block only appears when the log has entries; the flagged list below is
                // shown independently.
                if (lesson.flagLog.isNotEmpty()) {
                    Text("Variantes signalées (déjà retirées)",
                        color = Duo.Text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    // The position in flagLog is what restoreVariant receives: the third card
                    // passes index 2.
                    lesson.flagLog.forEachIndexed { index, entry ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .border(2.dp, Duo.Gray, RoundedCornerShape(12.dp))
                                .padding(10.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            if (entry.note.isNotBlank()) {
                                Text("💬 « ${entry.note} »", color = Duo.RedDark,
                                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(bottom = 6.dp))
                            }
                            // A log entry without a removed exercise gets a placeholder instead of
                            // details.
                            entry.removedExercise?.let { ExerciseDetail(it) }
                                ?: Text("Question retirée (illisible)", color = Duo.TextLight)
                            // Enabled only when nothing is running and entry.exercise is non-null,
                            // so entries without it cannot be restored one by one.
                            TextButton(
                                onClick = {
                                    busy = true; error = null
                                    scope.launch {
                                        try {
                                            repo.restoreVariant(lesson.id, index)
                                        } catch (e: Exception) { error = e.message }
                                        finally { busy = false }
                                    }
                                },
                                enabled = !busy && entry.exercise != null,
                            ) { Text("Rétablir") }
                        }
                    }
                    // Acts on the whole lesson log at once through clearFlagLog, whatever the
                    // state of each entry.
                    TextButton(
                        onClick = {
                            busy = true; error = null
                            scope.launch {
                                try {
                                    repo.clearFlagLog(lesson.id)
                                } catch (e: Exception) { error = e.message }
                                finally { busy = false }
                            }
                        },
                        enabled = !busy,
                    ) { Text("Tout rétablir") }
                }

                // Entries in flagged are used as positions in lesson.exercises and, as strings, as
                // keys of flagNotes.
                lesson.flagged.forEach { id ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .border(2.dp, Duo.Gray, RoundedCornerShape(12.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Notes are keyed by the index's string form: flagged index 4 looks up
                        // "4"; no key means no note line.
                        lesson.flagNotes[id.toString()]?.let {
                            Text("💬 « $it »", color = Duo.RedDark,
                                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(bottom = 6.dp))
                        }
                        // getOrNull keeps an out-of-range id from throwing; such an id shows the
                        // not-found text but still gets both buttons.
                        val exercise = lesson.exercises.getOrNull(id)
                        if (exercise == null) {
                            Text("Exercice $id introuvable", color = Duo.TextLight)
                        } else {
                            ExerciseDetail(exercise)
                        }
                        Row(
                            modifier = Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(
                                onClick = {
                                    busy = true; error = null
                                    scope.launch {
                                        try {
                                            // Passing false unflags this exercise for the lesson.
                                            repo.setFlagged(lesson.id, id, false)
                                        } catch (e: Exception) { error = e.message }
                                        finally { busy = false }
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Retirer le signalement") }
                            TextButton(
                                onClick = {
                                    busy = true; error = null
                                    scope.launch {
                                        try {
                                            // Asks the repository for a replacement of the
                                            // exercise at this index; the help text above says
                                            // this costs about one cent.
                                            repo.replaceExercise(lesson.id, id)
                                        } catch (e: Exception) { error = e.message }
                                        finally { busy = false }
                                    }
                                },
                                enabled = !busy,
                            ) { Text("Remplacer") }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Fermer") }
        },
        containerColor = Color.White,
    )
}

/**
 * Renders one exercise as stacked text: optional context, an instruction line, a body, bullet
 * options, the solution and an optional explanation. Every subtype is reduced to the same three
 * strings so the layout below stays shared.
 */
@Composable
fun ExerciseDetail(exercise: Exercise) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        exercise.context?.let {
            Text("Texte : $it", color = Duo.TextLight, fontSize = 13.sp)
        }
        // The when has no else branch, so it compiles only while these seven cases cover every
        // Exercise subtype. A MultipleChoice with a blank question falls back to its audio as "🔊
        // …", or to "" with no audio. A WordOrder uses prompt, then audio, then "". MatchPairs put
        // each pair on its own line, e.g. ("chat","cat") gives "chat ↔ cat". TrueFalse uses a
        // fixed French prompt.
        val (prompt, body, options) = when (exercise) {
            is MultipleChoice -> Triple(
                exercise.instruction,
                exercise.question.ifBlank { exercise.audio?.let { "🔊 $it" } ?: "" },
                exercise.options,
            )
            is FillBlank -> Triple(exercise.instruction, exercise.sentence, exercise.options)
            is WordOrder -> Triple(
                exercise.instruction,
                exercise.prompt ?: exercise.audio?.let { "🔊 $it" } ?: "",
                listOf(),
            )
            is MatchPairs -> Triple(
                exercise.instruction,
                exercise.pairs.joinToString("\n") { (l, r) -> "$l ↔ $r" },
                listOf(),
            )
            is TrueFalse -> Triple("Vrai ou faux ?", exercise.statement, listOf())
            is TypeAnswer -> Triple(exercise.instruction, exercise.prompt, listOf())
            is OpenAnswer -> Triple(exercise.instruction, exercise.question, listOf())
        }
        // Blank parts are skipped rather than drawn as empty lines, e.g. a MultipleChoice with a
        // blank question and no audio has no body line.
        if (prompt.isNotBlank())
            Text(prompt, color = Duo.Text, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        if (body.isNotBlank())
            Text(body, color = Duo.Text, fontSize = 14.sp)
        // Only MultipleChoice and FillBlank supply options; every other case passes an empty list,
        // so no bullets appear.
        options.forEach { option ->
            Text("• $option", color = Duo.Text, fontSize = 14.sp)
        }
        // The answer line is drawn for every exercise, using solutionText for the type-specific
        // wording.
        Text(
            "✅ Réponse : ${exercise.solutionText()}",
            color = Duo.GreenDark, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        // Shown only when explanationText returns non-null.
        exercise.explanationText()?.let {
            Text(it, color = Duo.TextLight, fontSize = 13.sp)
        }
    }
}
