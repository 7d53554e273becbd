package fr.renvafen.revisions.model

/**
 * Compétence visée par une question. [label] est l'intitulé affiché, [emoji] son pictogramme.
 */
enum class Skill(val label: String, val emoji: String) {
    VOCABULARY("Vocabulaire", "📝"),
    /**
     * Default skill for an OpenAnswer that names none.
     */
    GRAMMAR("Grammaire", "🧩"),
    LISTENING("Écoute", "🎧"),
    SPEAKING("Oral", "🎤"),
}
