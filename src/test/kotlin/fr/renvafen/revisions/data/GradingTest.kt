/*
 * Tests answer checking: how normalize rewrites text before answers are compared, how each
 * exercise type checks its own kind of UserAnswer, and how answers are shown back as text.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.model.answerText
import fr.renvafen.revisions.model.isCorrect
import fr.renvafen.revisions.model.normalize
import fr.renvafen.revisions.model.solutionText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GradingTest {

    @Test fun normalizeIgnoresCasePunctuationAndMathNotation() {
        // Lower-cases the text, drops the final "!", turns × into *, and removes the spaces around
        // it.
        assertEquals("deux*3", normalize("Deux × 3 !"))
        // Turns the curly apostrophe into a straight one and removes commas and the final period.
        // The spaces between words stay.
        assertEquals("l'eau est bonne", normalize("L’eau, est bonne."))
        // Each superscript digit becomes a ^ followed by the plain digit.
        assertEquals("m^23", normalize("m²³"))
        // The parentheses and the space inside the exponent are removed.
        assertEquals("x^2n", normalize("x^(2 n)"))
        assertEquals("2*3", normalize("2 x 3"))
        // An x between spaces is read as multiplication, but the x in "2x" stays a letter.
        assertEquals("2x", normalize("2x"))
        // The Unicode minus sign becomes an ASCII hyphen.
        assertEquals("-4", normalize("−4"))
    }

    @Test fun eachExerciseTypeGradesItsOwnAnswerKind() {
        val mcq = MultipleChoice("Choisis", "chat ?", listOf("dog", "cat"), answer = 1)
        assertTrue(mcq.isCorrect(UserAnswer.Choice(1)))
        assertFalse(mcq.isCorrect(UserAnswer.Choice(0)))
        // An answer of the wrong kind is marked wrong, even when its text matches the correct
        // option.
        assertFalse(mcq.isCorrect(UserAnswer.Text("cat")))

        val fill = FillBlank("I ___ a cat.", listOf("have", "has"), "have")
        // Spaces and letter case are ignored when checking the blank.
        assertTrue(fill.isCorrect(UserAnswer.Text(" Have ")))
        assertEquals("I have a cat.", fill.solutionText())

        val order = WordOrder("Remets dans l'ordre", null, listOf("I", "like", "tea."))
        // The words are compared after the same normalisation, so a different case and the missing
        // final period still match. A different order is wrong.
        assertTrue(order.isCorrect(UserAnswer.Words(listOf("i", "like", "tea"))))
        assertFalse(order.isCorrect(UserAnswer.Words(listOf("tea", "like", "I"))))

        val pairs = MatchPairs(listOf("cat" to "chat", "dog" to "chien"))
        // Matched carries a count of mistakes, so 0 is correct and 1 is wrong.
        assertTrue(pairs.isCorrect(UserAnswer.Matched(0)))
        assertFalse(pairs.isCorrect(UserAnswer.Matched(1)))

        val tf = TrueFalse("Paris est en France.", answer = true)
        assertTrue(tf.isCorrect(UserAnswer.Bool(true)))
        assertFalse(tf.isCorrect(UserAnswer.Bool(false)))

        val typed = TypeAnswer("Traduis", "chat", listOf("cat", "a cat"))
        // Any accepted answer may match. "A cat!" normalises to "a cat".
        assertTrue(typed.isCorrect(UserAnswer.Text("A cat!")))
        assertFalse(typed.isCorrect(UserAnswer.Text("dog")))

        val open = OpenAnswer("Réponds", "Capitale ?", "Paris")
        assertTrue(open.isCorrect(UserAnswer.Text("paris.")))
        assertFalse(open.isCorrect(UserAnswer.Text("Lyon")))
    }

    @Test fun answerTextShowsOptionLabelOrOneBasedNumber() {
        val mcq = MultipleChoice("Choisis", "?", listOf("a", "b"), answer = 0)
        assertEquals("b", mcq.answerText(UserAnswer.Choice(1)))
        // Index 2 is outside the two options, so the answer is shown by its one-based number, 3.
        assertEquals("choix n° 3", mcq.answerText(UserAnswer.Choice(2)))
        // A Matched answer is shown as its mistake count.
        assertEquals("2 erreur(s) d'association", mcq.answerText(UserAnswer.Matched(2)))
    }
}
