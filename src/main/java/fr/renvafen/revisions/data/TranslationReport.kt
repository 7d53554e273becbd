/*
 * Groups three string lists (good points, issues and language notes) with a model string.
 */
package fr.renvafen.revisions.data

data class TranslationReport(
    val goodPoints: List<String>,
    val issues: List<String>,
    val languageNotes: List<String>,
    val model: String,
)
