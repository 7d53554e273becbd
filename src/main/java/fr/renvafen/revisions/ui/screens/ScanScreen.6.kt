package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.data.Placement
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the placement from the review form and saves it in the background.
private fun confirmPlacement(
    scope: CoroutineScope,
    repository: SyncRepository,
    review: ScanState.Review,
    family: Family,
    lesson: GeneratedLesson,
    notesState: MutableState<String>,
    titleState: MutableState<String>,
    topicState: MutableState<String>,
    countState: MutableState<String>,
    detailState: MutableState<String>,
    hintState: MutableState<String>,
    extraState: MutableState<String>,
    referenceState: MutableState<String>,
    commentState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onDone: (Placement) -> Unit,
): Unit {
    // Values are read once here, so edits made while the save runs don't change what is sent. A
    // count that is empty or not a number becomes 1, e.g. "abc" gives 1. Kid ids are filled only
    // when the family has more than one child, falling back to currentChildId when currentChild is
    // null.
    val placement = Placement(
        title = titleState.value,
        notes = notesState.value.trim(),
        icon = lesson.subject.emoji,
        language = lesson.subject.language,
        unitLabel = lesson.subject.unitLabel.ifBlank { "Unit" },
        kidIds = if (family.children.size > 1) listOf(family.currentChild?.id ?: family.currentChildId) else emptyList(),
        topic = topicState.value,
        targetCount = countState.value.toIntOrNull() ?: 1,
        answerSide = detailState.value.trim(),
        gradeReference = hintState.value,
        extraContext = extraState.value.trim(),
        extraIcon = lesson.theme.emoji,
        gradeLevel = referenceState.value,
        extraDetail = commentState.value.trim(),
    )
    // Both states are set before launching, so the form shows it is busy and drops any old error
    // right away. submitReview receives both states.
    submittingState.value = true
    errorState.value = null
    // Returns at once without waiting for the save to finish.
    scope.launch {
        submitReview(
            onDone = onDone,
            repository = repository,
            placement = placement,
            lesson = lesson,
            review = review,
            errorState = errorState,
            submittingState = submittingState,
        )
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale, so labels come out the same everywhere.
    Text(
        text = text.uppercase(),
        color = Duo.textLight,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

/**
 * FlowRow needs this opt-in. Choices wrap to new lines with 8dp gaps in both directions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state changes background, border and shadow together.
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(46.dp),
        background = if (selected) Duo.blueLight else Color.White,
        borderColor = if (selected) Duo.blueSoft else Duo.gray,
        shadowColor = if (selected) Duo.blueSoft else Duo.gray,
        shape = RoundedCornerShape(12.dp),
        shadowOffset = 3.dp,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp),
            color = if (selected) Duo.blueDark else Duo.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun TextInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Top padding is added after the caller's modifier, so the 8dp gap stays even with a custom
    // modifier. A custom modifier replaces the default fillMaxWidth.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.padding(top = 8.dp),
        singleLine = true,
        label = { Text(label) },
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
