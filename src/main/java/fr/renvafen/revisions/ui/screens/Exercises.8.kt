package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.Pressable

private fun looksMathematical(text: String): Boolean {
    // La réponse contient un symbole (√, exposant) ou un opérateur entre deux nombres/lettres.
    if (text.any { it in "⁰¹²³⁴⁵⁶⁷⁸⁹⁻⁺ⁿ·×÷√^=²³" }) return true
    // Matches an operator between a digit and an operand ("3 + x", "4<5"), a digit followed by a
    // single variable letter ("2x"), or a parenthesis opening on a digit ("(4").
    return Regex("\\d\\s*[+\\-*/=<>]\\s*[\\dA-Za-z(]|\\d[a-dnxyz]\\b|\\(\\s*\\d").containsMatchIn(text)
}

/**
 * `true` pour un cours de langue étrangère : la langue ne commence pas par `fr`.
 */
private fun isLanguageCourse(language: String): Boolean = !language.startsWith("fr")

@Composable
private fun AnswerField(
    locked: Boolean,
    onAnswer: (UserAnswer?) -> Unit,
    minHeight: Dp,
    fontSize: Int,
    capitalization: KeyboardCapitalization,
    mathBar: Boolean
) {
    // This state survives recomposition, and the field keeps its text when locked.
    var value by remember { mutableStateOf(TextFieldValue("")) }
    var exponentMode by remember { mutableStateOf(false) }

    if (mathBar) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            MathKey(
                label = if (exponentMode) "xⁿ Exposant ✓" else "xⁿ Exposant",
                selected = exponentMode,
                enabled = !locked
            ) { exponentMode = !exponentMode }
            for (symbol in listOf("·", "×", "÷", "√", "(", ")")) {
                MathKey(symbol, selected = false, enabled = !locked) {
                    // Key symbols bypass exponent mode because insertAtSelection never consults
                    // toSuperscript.
                    insertAtSelection(value, symbol, onAnswer) { value = it }
                }
            }
        }
        if (exponentMode) {
            Text(
                "Mode exposant : les chiffres et le signe - s'écrivent en petit (ex. 10⁻⁵). Touche à nouveau pour revenir.",
                color = Duo.blueDark,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = { newValue ->
            if (exponentMode && newValue.text.length > value.text.length) {
                // Seule la partie nouvellement saisie (entre préfixe et suffixe communs) passe en exposant.
                val prefix = value.text.commonPrefixWith(newValue.text).length
                // The cap keeps the common prefix and suffix from overlapping when a repeated
                // character is typed. For example, going from "12" to "122" gives a prefix of 2
                // and a raw suffix of 1, but the cap is min(0, 1) = 0. So the inserted part is
                // "2", not "".
                val suffix = minOf(
                    value.text.length - prefix,
                    newValue.text.commonSuffixWith(value.text).length
                )
                val end = newValue.text.length - suffix
                val inserted = newValue.text.substring(prefix, end)
                // Characters with no entry in toSuperscript are kept as typed.
                val converted = inserted.map { toSuperscript[it] ?: it }.joinToString("")
                val converted2 =
                    newValue.text.substring(0, prefix) +
                        converted +
                        newValue.text.substring(end)
                // The selection from newValue is reused for the rewritten text.
                updateAnswer(
                    newValue.copy(text = converted2),
                    onAnswer
                ) { value = it }
            } else {
                updateAnswer(newValue, onAnswer) { value = it }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        enabled = !locked,
        textStyle = TextStyle(color = Duo.text, fontSize = fontSize.sp),
        placeholder = { Text("Ta réponse") },
        shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(capitalization = capitalization, autoCorrectEnabled = false),
    )
}

private fun updateAnswer(
    value: TextFieldValue,
    onAnswer: (UserAnswer?) -> Unit,
    setValue: (TextFieldValue) -> Unit
) {
    setValue(value)
    // Whitespace-only input is reported as no answer (null) rather than an empty text answer.
    onAnswer(if (value.text.isBlank()) null else UserAnswer.Text(value.text))
}

private fun insertAtSelection(
    value: TextFieldValue,
    symbol: String,
    onAnswer: (UserAnswer?) -> Unit,
    setValue: (TextFieldValue) -> Unit
) {
    // The selection can be reversed (start > end) after a backward drag, so it is normalised
    // before replaceRange.
    val start = minOf(value.selection.start, value.selection.end)
    val end = maxOf(value.selection.start, value.selection.end)
    val text = value.text.replaceRange(start, end, symbol)
    // The cursor lands just after the inserted symbol, replacing any selected text. The rebuilt
    // value carries no composition range.
    updateAnswer(TextFieldValue(text, TextRange(start + symbol.length)), onAnswer, setValue)
}

@Composable
private fun MathKey(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(44.dp).widthIn(min = 44.dp),
        backgroundColor = if (selected) Duo.blueLight else Color.White,
        borderColor = if (selected) Duo.blueSoft else Duo.gray,
        pressedBorderColor = if (selected) Duo.blueSoft else Duo.gray,
        shape = RoundedCornerShape(10.dp),
        depth = 3.dp,
        enabled = enabled,
    ) {
        Text(
            label,
            color = if (selected) Duo.blueDark else Duo.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
    }
}
