package fr.renvafen.revisions.data

/**
 * Où ranger une leçon dans l'arbre : à chaque niveau, soit l'id d'un élément existant, soit
 * (id null) les données pour le créer. Si [appendToLessonId] est fixé, la théorie et les
 * exercices s'ajoutent à cette leçon au lieu d'en créer une.
 */
data class Placement(
    val subjectId: String?,
    val newSubjectName: String = "",
    val newSubjectEmoji: String = "📘",
    val newSubjectLanguage: String = "fr-FR",
    val newSubjectUnitLabel: String = "Unit",
    val newSubjectChildIds: List<String> = emptyList(),
    val unitId: String?,
    val newUnitNumber: Int = 1,
    val newUnitTitle: String = "",
    val themeId: String?,
    val newThemeName: String = "",
    val newThemeEmoji: String = "📚",
    val lessonTitle: String = "",
    val appendToLessonId: String? = null,
)
