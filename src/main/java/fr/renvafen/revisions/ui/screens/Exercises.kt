package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.ScrollColumn

/**
 * Only these characters have a superscript form here, so a lookup for any other character returns
 * null.
 */
private val toSuperscript = mapOf(
    '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴',
    '5' to '⁵', '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹',
    '-' to '⁻', '+' to '⁺', 'n' to 'ⁿ', 'm' to '\u1d50'
)

@Composable
fun ExerciseView(
    exercise: Exercise,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer) -> Unit
) {
    ScrollColumn(
        Modifier.fillMaxSize(),
        Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        SkillBadge(exercise.skill, exercise.difficulty)
        Spacer(Modifier.height(6.dp))
        // The context card is optional; without one the exercise follows the badge directly.
        exercise.context?.let { ContextCard(it, language) }

        // FillBlank is the only view not given the language.
        when (exercise) {
            is MultipleChoice -> MultipleChoiceView(exercise, locked, language, onAnswer)
            is FillBlank -> FillBlankView(exercise, locked, onAnswer)
            is WordOrder -> WordOrderView(exercise, locked, language, onAnswer)
            is MatchPairs -> MatchPairsView(exercise, locked, language, onAnswer)
            is TrueFalse -> TrueFalseView(exercise, locked, language, onAnswer)
            is TypeAnswer -> TypeAnswerView(exercise, locked, language, onAnswer)
            is OpenAnswer -> OpenAnswerView(exercise, locked, language, onAnswer)
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun SkillBadge(skill: Skill, difficulty: Int) {
    // Used as an expression, this `when` must cover every Skill, so a new skill needs its colour
    // added here.
    val color = when (skill) {
        Skill.VOCABULARY -> Duo.blue
        Skill.GRAMMAR -> Duo.orange
        Skill.LISTENING -> Duo.purpleDark
        Skill.SPEAKING -> Duo.red
    }
    // Only 1 and 3 have their own labels; 2, 0, negatives and any out-of-range value all show as
    // medium.
    val diff = when (difficulty) {
        1 -> "🌱 FACILE"
        3 -> "🔥 DIFFICILE"
        else -> "⭐ MOYEN"
    }
    Text(
        "${skill.emoji} ${skill.label.uppercase()}  ·  $diff",
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

@Composable
private fun InstructionTitle(text: String) {
    Text(
        text,
        color = Duo.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(bottom = 16.dp)
    )
}

private const val MATH_CHARS = "⁰¹²³⁴⁵⁶⁷⁸⁹⁻⁺ⁿ·×÷√^=²³"
