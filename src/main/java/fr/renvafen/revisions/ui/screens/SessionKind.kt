/*
 * Lists the session categories, each carrying its emoji-prefixed label text.
 */
package fr.renvafen.revisions.ui.screens

/** Catégories de séances. */
enum class SessionKind(val label: String) {
    Lesson("📚 Leçons"),
    Daily("🔁 Révisions du jour"),
    Exam("📅 Contrôles"),
    Assignment("📌 Révisions demandées"),
    Other("🎯 Entraînements"),
}
