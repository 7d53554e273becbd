/*
 * Grades student answers and turns exercises and answers into display text. normalize lowercases
 * the text, unifies apostrophes, and rewrites superscripts, caret powers and multiplication signs
 * into one notation. It then turns punctuation into spaces and collapses whitespace, so "X² · 3."
 * becomes "x^2*3". isCorrect compares normalized strings for each exercise variant, and summary
 * builds on solutionText.
 */
package fr.renvafen.revisions.model

private val punctuation = Regex("[.,!?;:]")
private val spaces = Regex("\\s+")
/**
 * Its keys also build superscriptRun, so a new key is matched there too, and getValue in
 * normalizeMath cannot miss.
 */
private val superscriptDigits = mapOf(
    '⁰' to '0',
    '¹' to '1',
    '²' to '2',
    '³' to '3',
    '⁴' to '4',
    '⁵' to '5',
    '⁶' to '6',
    '⁷' to '7',
    '⁸' to '8',
    '⁹' to '9',
    '⁻' to '-',
    '⁺' to '+',
    'ⁿ' to 'n',
    'ᵐ' to 'm'
)
private val superscriptRun = Regex("[${superscriptDigits.keys.joinToString("")}]+")
/**
 * Drops the parentheses and inner spaces, so "^(n + 1)" becomes "^n+1".
 */
private val caretParentheses = Regex("""\^\(([^()]+)\)""")
private val caretSpaces = Regex("""\s*\^\s*""")
/**
 * The letter x counts as a multiplication sign only between digits, so "2 x 3" becomes "2*3" while
 * a variable x is kept.
 */
private val multiplication = Regex("""\s*[·×*]\s*|(?<=\d)\s*x\s*(?=\d)""")

/** Normalise les notations de puissances et de multiplication. */
private fun normalizeMath(s: String): String = s
    .replace(superscriptRun) { match ->
        "^" + match.value.map { superscriptDigits.getValue(it) }.joinToString("")
    }
    .replace(caretParentheses) { match -> "^" + match.groupValues[1].replace(" ", "") }
    .replace(caretSpaces, "^")
    .replace('−', '-')
    .replace(multiplication, "*")

/**
 * Math rewriting runs before punctuation is stripped, and '^' and '*' are not in that set, so they
 * survive; a decimal point does not, and "2.5" becomes "2 5".
 */
fun normalize(s: String): String =
    normalizeMath(s.lowercase().replace('’', '\''))
        .replace(punctuation, " ")
        .trim()
        .split(spaces)
        .filter { it.isNotEmpty() }
        .joinToString(" ")

/**
 * An answer of the wrong UserAnswer kind always grades false, and MatchPairs is judged only by a
 * mistake count of zero.
 */
fun Exercise.isCorrect(answer: UserAnswer): Boolean = when (this) {
    is MultipleChoice -> answer is UserAnswer.Choice && answer.index == this.answer
    is FillBlank -> answer is UserAnswer.Text && normalize(answer.value) == normalize(this.answer)
    is WordOrder -> answer is UserAnswer.Words &&
        normalize(answer.words.joinToString(" ")) == normalize(this.answer.joinToString(" "))
    is MatchPairs -> answer is UserAnswer.Matched && answer.mistakes == 0
    is TrueFalse -> answer is UserAnswer.Bool && answer.value == this.answer
    is TypeAnswer -> answer is UserAnswer.Text &&
        this.answers.any { normalize(it) == normalize(answer.value) }
    is OpenAnswer -> answer is UserAnswer.Text &&
        normalize(answer.value) == normalize(this.modelAnswer)
}

/** Solution phrase of the exercise. */
fun Exercise.solutionText(): String = when (this) {
    is MultipleChoice -> options[answer]
    is FillBlank -> sentence.replace("___", answer)
    is WordOrder -> answer.joinToString(" ")
    is MatchPairs -> pairs.joinToString("  ·  ") { "${it.first} = ${it.second}" }
    is TrueFalse -> if (answer) "Vrai" else "Faux"
    is TypeAnswer -> answers.first()
    is OpenAnswer -> modelAnswer
}

/** One-line description of the exercise followed by its solution. */
fun Exercise.summary(): String {
    // When the question is blank or the prompt is null, the audio text stands in as the heading.
    val head = when (this) {
        is MultipleChoice -> question.ifBlank { audio.orEmpty() }
        is FillBlank -> sentence
        is WordOrder -> prompt ?: audio.orEmpty()
        is MatchPairs -> instruction
        is TrueFalse -> statement
        is TypeAnswer -> prompt
        is OpenAnswer -> question
    }
    return "$head → ${solutionText()}"
}

/** Explanation of the exercise, null when the exercise has none. */
fun Exercise.explanationText(): String? = when (this) {
    is MultipleChoice -> explanation
    is FillBlank -> explanation
    is TrueFalse -> explanation
    is TypeAnswer -> explanation
    is OpenAnswer -> explanation
    is WordOrder, is MatchPairs -> null
}

/**
 * Human-readable form of what the student answered.
 * Exercise provides the option labels a choice index points at.
 */
fun Exercise.answerText(answer: UserAnswer): String = when (answer) {
    is UserAnswer.Choice -> {
        val labels = when (this) {
            is MultipleChoice -> options
            is FillBlank -> options
            else -> null
        }
        // Falls back to a 1-based label when the variant has no options or the index is out of
        // range, so index 4 reads "choix n° 5".
        labels?.getOrNull(answer.index) ?: "choix n° ${answer.index + 1}"
    }
    is UserAnswer.Text -> answer.value
    is UserAnswer.Words -> answer.words.joinToString(" ")
    is UserAnswer.Bool -> if (answer.value) "Vrai" else "Faux"
    is UserAnswer.Matched ->
        if (answer.mistakes == 0) "toutes les paires justes"
        else "${answer.mistakes} erreur(s) d'association"
}
