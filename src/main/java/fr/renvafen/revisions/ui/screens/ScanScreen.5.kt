package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.ui.components.Duo

/**
 * Every picker treats a null id as "create a new entry" and then shows a text field for its name.
 * The unit, theme and lesson choices come from the passed subject, unit and theme, so a null
 * parent leaves only the "new" option.
 */
@Composable
private fun ReviewContent(
    subject: Subject?,
    lesson: GeneratedLesson,
    themeName: MutableState<String>,
    list: List<Subject>,
    subjectId: MutableState<String?>,
    subjectName: MutableState<String>,
    unitId: MutableState<String?>,
    unitNumber: MutableState<String>,
    unitTitle: MutableState<String>,
    unit: CourseUnit?,
    themeId: MutableState<String?>,
    lessonId: MutableState<String?>,
    theme: CourseTheme?,
    lessonTitle: MutableState<String>,
    review: ScanState.Review,
) {
    Text("✨ Leçon générée !", color = Duo.greenDark, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    Text("Vérifie où la ranger, puis enregistre-la.", color = Duo.textLight)

    FieldLabel("Matière")
    ChoiceRow {
        list.forEach { s -> Choice("${s.emoji} ${s.name}", subjectId.value == s.id) { subjectId.value = s.id } }
        Choice("＋ Nouvelle", subjectId.value == null) { subjectId.value = null }
    }
    if (subjectId.value == null)
        TextInput(subjectName.value, { subjectName.value = it }, "Nom de la matière")

    // Falls back to the generated lesson's subject label.
    val levelLabel = subject?.unitLabel ?: lesson.subject.unitLabel
    FieldLabel(levelLabel)
    ChoiceRow {
        // With no subject, the existing-unit list is skipped and only the new-unit choice remains.
        subject?.units?.forEach { u ->
            Choice("${subject.unitLabel} ${u.number}", unitId.value == u.id) { unitId.value = u.id }
        }
        Choice("＋ Nouvelle", unitId.value == null) { unitId.value = null }
    }
    if (unitId.value == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The number field keeps digits only, so pasted text like "12a" becomes "12". It can
            // still be left empty.
            TextInput(
                unitNumber.value, { unitNumber.value = it.filter(Char::isDigit) }, "N°",
                Modifier.width(90.dp), keyboardType = KeyboardType.Number,
            )
            // The weight makes the title take the width left after the fixed 90 dp number field.
            TextInput(unitTitle.value, { unitTitle.value = it }, "Titre (facultatif)", Modifier.weight(1f))
        }
    }

    FieldLabel("Thème")
    ChoiceRow {
        unit?.themes?.forEach { t ->
            Choice("${t.emoji} ${t.name}", themeId.value == t.id) { themeId.value = t.id }
        }
        Choice("＋ Nouveau", themeId.value == null) { themeId.value = null }
    }
    if (themeId.value == null)
        TextInput(themeName.value, { themeName.value = it }, "Nom du thème")

    FieldLabel("Leçon")
    ChoiceRow {
        // Picking an existing lesson adds the generated content to it, so the title field is
        // hidden. The new-lesson option is listed first here, unlike the other pickers.
        Choice("＋ Nouvelle leçon", lessonId.value == null) { lessonId.value = null }
        theme?.lessons?.forEach { l ->
            Choice("Compléter « ${l.title} »", lessonId.value == l.id) { lessonId.value = l.id }
        }
    }
    if (lessonId.value == null)
        TextInput(lessonTitle.value, { lessonTitle.value = it }, "Titre de la leçon")

    FieldLabel("Contenu")
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        // This is a preview of the review's theory and exercises.
        GeneratedContent(review.theory, review.exercises)
    }
    Spacer(Modifier.height(16.dp))
}
