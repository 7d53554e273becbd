package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Example
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.WordOrder

/** Converts a generated lesson into typed runtime objects (theory + exercises). Invalid exercises are dropped. */
fun GeneratedLesson.theoryCards(): List<TheoryCard> = theory.map { t ->
    TheoryCard(
        title = t.title,
        body = t.body,
        examples = t.examples.map { Example(it.text, it.translation) },
        speech = t.speech,
    )
}

/**
 * The result can be shorter than the input, or empty, when exercises fail validation.
 */
fun GeneratedLesson.toExercises(): List<Exercise> = exercises.mapNotNull { it.toExercise() }

/** Case-insensitive match on the enum name; unknown values fall back to VOCABULARY. */
fun parseSkill(value: String): Skill =
    Skill.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Skill.VOCABULARY

private fun GenExercise.toExercise(): Exercise? {
    val sk = parseSkill(skill)
    // Blank strings count as absent, so defaults such as the built-in instruction apply.
    val aud = audio?.takeIf { it.isNotBlank() }
    val expl = explanation?.takeIf { it.isNotBlank() }
    val instr = instruction.takeIf { it.isNotBlank() }
    val ctx = context?.takeIf { it.isNotBlank() }
    // Clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
    val diff = difficulty.coerceIn(1, 3)
    return when (type) {
        "mcq" -> when {
            // Needs two or more options and an in-range index: with 3 options, only 0..2 is
            // accepted.
            options.size < 2 || answerIndex !in options.indices -> null
            else -> MultipleChoice(instr ?: "Choisis la bonne réponse", question, options, answerIndex, aud, expl, ctx, sk, diff)
        }
        "fill_blank" -> when {
            // Requires the ___ placeholder. If no option matches answerText ignoring case, the
            // answer is appended so it stays selectable.
            !question.contains("___") || answerText.isBlank() -> null
            else -> FillBlank(
                question,
                options.takeIf { it.any { o -> o.equals(answerText, true) } } ?: (options + answerText),
                answerText, expl, instr ?: "Complète la phrase", ctx, sk, diff,
            )
        }
        "type_answer" -> when {
            acceptedAnswers.isEmpty() || question.isBlank() -> null
            else -> TypeAnswer(instr ?: "Écris la réponse", question, acceptedAnswers, expl, ctx, sk, diff)
        }
        "open_answer" -> when {
            question.isBlank() || answerText.isBlank() -> null
            else -> OpenAnswer(instr ?: "Écris ta réponse", question, answerText, expl, ctx, sk, diff)
        }
        "word_order" -> when {
            // Needs audio or a question as the prompt; a blank question is then passed on as null.
            words.isEmpty() || (aud == null && question.isBlank()) -> null
            else -> WordOrder(instr ?: "Remets les mots dans l'ordre", question.ifBlank { null }, words, distractors, aud, sk, diff)
        }
        "true_false" -> when {
            question.isBlank() -> null
            else -> TrueFalse(question, isTrue, aud, expl, ctx, sk, diff)
        }
        "match_pairs" -> when {
            pairs.size < 2 -> null
            else -> MatchPairs(pairs.map { it.left to it.right }, instr ?: "Associe les paires", sk, diff)
        }
        else -> null // unknown type → drop, never crash
    }
}
