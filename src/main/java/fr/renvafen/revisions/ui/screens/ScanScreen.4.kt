package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn
import kotlinx.coroutines.launch

@Composable
private fun ReviewView(
    review: ScanState.Review,
    onRescan: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val gen = review.generated
    val repo = LocalSync.current
    val family = LocalFamily.current
    val scope = rememberCoroutineScope()

    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val subjects = Catalog.subjects

    // Editable hierarchy; each level resets when the selection above it changes.
    var subjectId by remember { mutableStateOf(gen.subject.existingId?.takeIf { id -> subjects.any { it.id == id } }) }
    var subjectName by remember { mutableStateOf(gen.subject.name) }

    val subject = subjects.find { it.id == subjectId }
    // Keyed on subjectId, so choosing another subject resets the unit fields. The suggested unit
    // id survives only if it belongs to the selected subject; with no subject selected it is
    // always null.
    var unitId by remember(subjectId) { mutableStateOf(gen.unit.existingId?.takeIf { id -> subject?.units?.any { it.id == id } == true }) }
    var unitNumber by remember(subjectId) { mutableStateOf(gen.unit.number.toString()) }
    var unitTitle by remember(subjectId) { mutableStateOf(gen.unit.title) }

    val unit = subject?.units?.find { it.id == unitId }
    // Keyed on unitId, so changing the unit resets the theme fields. The suggested theme is kept
    // only if it is one of the selected unit's themes.
    var themeId by remember(unitId) { mutableStateOf(gen.theme.existingId?.takeIf { id -> unit?.themes?.any { it.id == id } == true }) }
    var themeName by remember(unitId) { mutableStateOf(gen.theme.name) }

    val theme = unit?.themes?.find { it.id == themeId }
    // Holds the selected lesson's id, since the picker's option keys are lesson ids. It starts
    // null and is cleared whenever the theme changes.
    var themeTitle by remember(themeId) { mutableStateOf<String?>(null) }
    var lessonTitle by remember { mutableStateOf(gen.lessonTitle) }

    // Each level needs either an existing id or enough to create one. The unit number must parse
    // as an Int: "2" passes, while "" or "2a" keeps the button disabled.
    val canValidate = (subjectId != null || subjectName.isNotBlank()) &&
        (unitId != null || unitNumber.toIntOrNull() != null) &&
        (themeId != null || themeName.isNotBlank()) &&
        (themeTitle != null || lessonTitle.isNotBlank())

    Column(Modifier.fillMaxSize()) {
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
            Text("📝 ${gen.titleFr}", style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold))

            if (subject != null) {
                Text("✅ Matière reconnue : ${subject.name}", color = Duo.greenDark, fontWeight = FontWeight.ExtraBold)
                Text("→ ${gen.lessonTitle}", color = Duo.gray)
            } else {
                Text("✅ ${gen.lessonTitle}", color = Duo.greenDark, fontWeight = FontWeight.ExtraBold)
            }

            Text("➕ Nouvelle matière détectée", color = Duo.yellowDark, modifier = Modifier.padding(top = 10.dp))

            // Subject picker
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("Matière existante")
                    // The "Nouvelle …" entry carries an empty key; onSelect maps it back to null,
                    // meaning "create a new one".
                    DropdownPicker(
                        options = listOf("" to "Nouvelle matière…") +
                            subjects.map { it.id to "${it.year} - ${it.name}" },
                        selected = subjectId ?: "",
                        onSelect = { subjectId = it.ifEmpty { null } },
                    )
                }
                if (subjectId == null) {
                    Column(Modifier.weight(1f)) {
                        Text("Nom de la matière")
                        DuoTextField(value = subjectName, onValueChange = { subjectName = it }, placeholder = "Anglais hauts")
                    }
                }
            }

            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The unit list only exists once a subject is resolved. Otherwise the user types a
                // number and title for a new unit.
                if (subject != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Séquence / unité")
                        DropdownPicker(
                            options = listOf("" to "Nouvelle unité…") + subject.units.map { it.id to it.title },
                            selected = unitId ?: "",
                            onSelect = { unitId = it.ifEmpty { null } },
                        )
                    }
                } else {
                    Column(Modifier.weight(0.4f)) {
                        Text("N° unité")
                        DuoTextField(value = unitNumber, onValueChange = { unitNumber = it }, placeholder = "2", type = KeyboardType.Number)
                    }
                    Column(Modifier.weight(1f)) {
                        Text("Nom de l'unité")
                        DuoTextField(value = unitTitle, onValueChange = { unitTitle = it }, placeholder = "Unité 2")
                    }
                }
            }

            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (unit != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Thème")
                        DropdownPicker(
                            options = listOf("" to "Nouveau thème…") + unit.themes.map { it.id to it.title },
                            selected = themeId ?: "",
                            onSelect = { themeId = it.ifEmpty { null } },
                        )
                    }
                } else {
                    Column(Modifier.weight(1f)) {
                        Text("Nom du thème")
                        DuoTextField(value = themeName, onValueChange = { themeName = it }, placeholder = "Le verbe être")
                    }
                }
            }

            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (theme != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Leçon existante du thème")
                        DropdownPicker(
                            options = listOf("" to "Nouvelle leçon…") + theme.lessons.map { it.id to it.title },
                            selected = themeTitle ?: "",
                            onSelect = { themeTitle = it.ifEmpty { null } },
                        )
                    }
                } else {
                    Column(Modifier.weight(1f)) {
                        Text("Leçon")
                        DuoTextField(value = lessonTitle, onValueChange = { lessonTitle = it }, placeholder = gen.lessonTitle)
                    }
                }
            }
        }
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This line also shows the offline notice, not only failures.
            if (error != null) Text("⚠️ $error", color = Duo.redDark, fontWeight = FontWeight.Bold)
            DuoButton(
                text = if (saving) "Enregistrement…" else "Enregistrer la leçon",
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // Any exception is shown as text. The finally block re-enables the button
                        // on both success and failure.
                        try {
                            // A local snapshot gives a stable value across the suspending call and
                            // lets the null check below smart-cast.
                            val themeLessonTitle = themeTitle
                            val newLessonTitle = if (themeLessonTitle != null) {
                                null
                            } else {
                                // Falls back from the typed title to the generated one, then to
                                // null if both are blank. Picking an existing lesson always sends
                                // null here.
                                lessonTitle.ifBlank { gen.lessonTitle }.ifBlank { null }
                            }
                            // Each new* field is filled only when its id is null, so the
                            // repository receives either an existing id or creation data for each
                            // level, never both.
                            val lesson = repo.saveLesson(
                                familyId = family.familyId,
                                figmaSource = gen.figmaSource,
                                originalFileName = gen.originalFileName,
                                generated = gen,
                                resolved = ResolvedHierarchy(
                                    subjectId = subjectId,
                                    newSubjectName = if (subjectId == null) subjectName else null,
                                    unitId = unitId,
                                    newUnitNumber = if (unitId == null) unitNumber.toIntOrNull() else null,
                                    newUnitTitle = if (unitId == null) unitTitle else null,
                                    themeId = themeId,
                                    newThemeName = if (themeId == null) themeName else null,
                                    themeLessonTitle = themeLessonTitle,
                                    newLessonTitle = newLessonTitle,
                                ),
                            )
                            // An offline save still returns a lesson, so onSaved runs right after
                            // the notice is set.
                            if (repo.state.value.offline) {
                                error = "(hors ligne — enregistré localement)"
                            }
                            onSaved(lesson.id)
                        } catch (e: Exception) {
                            error = "Erreur : ${e.message}"
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = canValidate && !saving,
            )
            DuoButton(
                text = "Scanner à nouveau",
                onClick = onRescan,
                backgroundColor = Color.White,
                contentColor = Duo.gray,
                borderColor = Duo.blue,
                shadowColor = Duo.gray,
            )
        }
    }
}
