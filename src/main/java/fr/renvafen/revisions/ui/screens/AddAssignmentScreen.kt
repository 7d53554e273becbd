package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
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
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LessonRef
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.ChoiceChip
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.SectionTitle
import kotlinx.coroutines.launch

internal const val DAY_MS = 86_400_000L

/**
 * Révision demandée à l'enfant suivi : un titre, des leçons (entières ou quelques-unes de leurs
 * parties), un message facultatif et un jour d'échéance. Avec [editId], la demande existante se
 * modifie ou se supprime.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AddAssignmentScreen(createdBy: String, onClose: () -> Unit, editId: String?) {
    val family = LocalFamily.current
    val sync = LocalSync.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    val today = platform.clock.todayEpochDay()
    val existing = remember(editId) { Catalog.assignments.firstOrNull { it.id == editId } }
    var title by remember { mutableStateOf(existing?.title ?: "") }
    var note by remember { mutableStateOf(existing?.note ?: "") }
    var lessonIds by remember { mutableStateOf(existing?.lessonIds.orEmpty()) }
    // Leçon → parties choisies ; une leçon absente est demandée en entier.
    var parts by remember { mutableStateOf(existing?.parts.orEmpty()) }
    var dueDay by remember { mutableStateOf(existing?.dueDay) }
    var showLessons by remember { mutableStateOf(false) }
    var showDate by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf<String?>(null) }

    // The form over the existing request, which keeps its id, child, author and result.
    fun assignment() = (existing ?: Assignment(Catalog.newAssignmentId(), family.currentChildId, "", emptyList(), createdBy = createdBy, createdDay = today))
        .copy(title = title.trim(), lessonIds = lessonIds, note = note.trim(), dueDay = dueDay, parts = parts.filterKeys { it in lessonIds })

    Column(Modifier.fillMaxSize()) {
        BackHeader(if (existing == null) "📌 Demander une révision" else "📌 Modifier la révision", onClose)
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Pour ${family.currentChildName}", color = Duo.textLight)
            error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Titre") },
                singleLine = true,
            )

            SectionTitle("📚 Leçons")
            if (lessonIds.isEmpty()) Text("Aucune leçon choisie.", color = Duo.textLight)
            lessonIds.forEach { id ->
                val ref = runCatching { Catalog.lesson(id) }.getOrNull() ?: return@forEach
                LessonParts(
                    ref = ref,
                    selected = parts[id],
                    busy = busy.value,
                    onSelect = { selected ->
                        parts = if (selected == null) parts - id else parts + (id to selected)
                        scope.launch { tagLessonExercises(selected, ref.lesson, busy, sync) }
                    },
                    onAddExercises = { missing ->
                        busy.value = true
                        error.value = null
                        scope.launch { addSelectedExercises(sync, ref.lesson, missing, error, busy) }
                    },
                    onRemove = {
                        lessonIds = lessonIds - id
                        parts = parts - id
                    },
                )
            }
            TextButton(onClick = { showLessons = true }) { Text("＋  Ajouter une leçon", fontWeight = FontWeight.Bold) }

            SectionTitle("✉️ Message")
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = messageLabel,
                placeholder = messagePlaceholder,
            )

            SectionTitle("📅 Échéance")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dueDay?.let { "Pour ${formatDay(it)}" } ?: "Sans échéance", Modifier.weight(1f), color = Duo.text)
                TextButton(onClick = { showDate = true }) { Text("Choisir un jour") }
                if (dueDay != null) TextButton(onClick = { dueDay = null }) { Text("Retirer") }
            }

            if (lessonIds.isNotEmpty()) {
                TextButton(
                    onClick = {
                        val a = assignment()
                        adding.value = a.id
                        scope.launch { addExercisesForAssignment(sync, a, adding) }
                    },
                    enabled = adding.value == null,
                ) { Text(if (adding.value != null) "Création des exercices…" else "✨ Créer de nouveaux exercices pour ces leçons") }
            }
            if (busy.value) Text("🔄 Un instant…", color = Duo.textLight)
            DuoButton(
                text = "✓  Enregistrer",
                onClick = {
                    busy.value = true
                    error.value = null
                    val a = assignment()
                    scope.launch { addAssignmentSave(sync, a, onClose, error, busy) }
                },
                enabled = !busy.value && title.isNotBlank() && lessonIds.isNotEmpty(),
            )
            if (existing != null) {
                TextButton(onClick = { showDelete = true }) { Text("🗑️ Supprimer cette révision", color = Duo.redDark) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showLessons) {
        AlertDialog(
            onDismissRequest = { showLessons = false },
            confirmButton = emptyConfirmButton,
            dismissButton = { TextButton(onClick = { showLessons = false }, content = emptyDialogDismissText) },
            title = { Text("📚 Quelle leçon ?", fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp)) {
                    val free = Catalog.allLessons.filter { it.lesson.id !in lessonIds }
                    if (free.isEmpty()) Text("Toutes les leçons sont déjà choisies.", color = Duo.textLight)
                    free.forEach { ref ->
                        Text(
                            "${ref.subject.emoji} ${ref.lesson.title}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { lessonIds = lessonIds + ref.lesson.id; showLessons = false }
                                .padding(vertical = 8.dp),
                            color = Duo.text,
                        )
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    if (showDate) {
        val state = rememberDatePickerState(initialSelectedDateMillis = dueDay?.let { it * DAY_MS })
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { dueDay = it / DAY_MS }
                    showDate = false
                }, content = okConfirmText)
            },
            dismissButton = { TextButton(onClick = { showDate = false }, content = okDismissText) },
        ) { DatePicker(state) }
    }

    if (showDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    busy.value = true
                    error.value = null
                    scope.launch {
                        try {
                            sync.deleteAssignment(existing.id)
                            onClose()
                        } catch (e: Exception) {
                            error.value = e.message ?: "Suppression impossible."
                        }
                        busy.value = false
                    }
                }, content = deleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { showDelete = false }, content = deleteDismissText) },
            title = { Text("Supprimer « ${existing.title} » ?", fontWeight = FontWeight.ExtraBold) },
            text = { Text("La révision disparaît de l'accueil de ${family.currentChildName}.") },
            containerColor = Color.White,
        )
    }
}

/**
 * Une leçon choisie : toute la leçon, ou les parties (fiches) cochées ; les parties sans
 * exercice peuvent en recevoir.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LessonParts(
    ref: LessonRef,
    selected: List<Int>?,
    busy: Boolean,
    onSelect: (List<Int>?) -> Unit,
    onAddExercises: (List<Int>) -> Unit,
    onRemove: () -> Unit,
) {
    val lesson = ref.lesson
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${ref.subject.emoji} ${lesson.title}", Modifier.weight(1f), color = Duo.text, fontWeight = FontWeight.Bold)
            TextButton(onClick = onRemove) { Text("Retirer", color = Duo.redDark) }
        }
        if (lesson.theory.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ChoiceChip("Toute la leçon", selected == null) { onSelect(null) }
                lesson.theory.forEachIndexed { i, card ->
                    ChoiceChip(card.title, selected != null && i in selected) {
                        val next = selected.orEmpty().let { if (i in it) it - i else (it + i).sorted() }
                        onSelect(next.ifEmpty { null })
                    }
                }
            }
        }
        // Once the exercises are tagged, a chosen part with none of its own would give nothing to do.
        val missing = selected.orEmpty().filter { it !in lesson.exerciseCards }
        if (missing.isNotEmpty() && lesson.exerciseCards.size == lesson.exercises.size) {
            Text(
                "Pas encore d'exercice pour : " + missing.joinToString(", ") { lesson.theory.getOrNull(it)?.title ?: "partie ${it + 1}" },
                color = Duo.orangeDark,
                fontSize = 13.sp,
            )
            TextButton(onClick = { onAddExercises(missing) }, enabled = !busy) { Text("✨ Créer leurs exercices") }
        }
    }
}

/** Avant l'enregistrement : les exercices des leçons dont on demande des parties sont rattachés à leurs fiches. */
internal suspend fun prepareParts(sync: SyncRepository, parts: Map<String, List<Int>>) {
    for (lessonId in parts.keys) {
        val lesson = runCatching { Catalog.lesson(lessonId).lesson }.getOrNull() ?: continue
        if (lesson.exerciseCards.size != lesson.exercises.size) sync.tagExercises(lessonId)
    }
}
