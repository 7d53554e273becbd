/*
 * Holds a graded answer as a flat serializable record and converts it to and from GradeResult. The
 * nested translation report is spread over four top-level fields. `of` flattens it, filling in
 * empty values when there is no report, and `toResult` rebuilds it, so a missing report survives a
 * round trip as null.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized data and decode to those defaults.
 */
@Serializable
data class GradedAnswer(
    val answer: String,
    val correct: Boolean,
    val partial: Boolean = false,
    val feedback: String = "",
    val correction: String = "",
    val score: Int? = null,
    val goodPoints: List<String> = emptyList(),
    val issues: List<String> = emptyList(),
    val languageNotes: List<String> = emptyList(),
    val modelTranslation: String = ""
) {
    // Un rapport entièrement vide est remplacé par null.
    fun toResult(): GradeResult {
        val report = TranslationReport(goodPoints, issues, languageNotes, modelTranslation)
        // A blank model counts as empty, so a model of "  " with no list entries still yields
        // null.
        val reportOrNull = if (report.model.isBlank() && report.goodPoints.isEmpty()
            && report.issues.isEmpty() && report.languageNotes.isEmpty()) null else report
        return GradeResult(correct, partial, feedback, correction, score, reportOrNull)
    }

    companion object {
        /**
         * A null report becomes empty lists and an empty model.
         */
        fun of(answer: String, r: GradeResult) = GradedAnswer(
            answer = answer,
            correct = r.correct,
            partial = r.partial,
            feedback = r.feedback,
            correction = r.correction,
            score = r.score,
            goodPoints = r.report?.goodPoints ?: emptyList(),
            issues = r.report?.issues ?: emptyList(),
            languageNotes = r.report?.languageNotes ?: emptyList(),
            modelTranslation = r.report?.model ?: ""
        )
    }
}
