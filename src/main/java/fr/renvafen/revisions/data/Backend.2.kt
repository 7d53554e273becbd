package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Subject

/** Codes serveur qui signifient que le compte n'est pas (encore) utilisable. */
val INACTIVE_CODES = setOf("family_pending", "family_disabled")

/**
 * Traduit n'importe quelle exception en message en français pour le parent,
 * en parcourant la chaîne des causes pour trouver la vraie raison.
 */
fun networkErrorMessage(e: Throwable, url: String): String {
    // Concatène noms de classe et messages des 5 premières exceptions de la chaîne des causes
    val chain = generateSequence(e) { it.cause }
        .take(5)
        .joinToString(" ") { "${it::class.simpleName ?: ""} ${it.message ?: ""}" }
    val host = url.substringAfter("://").substringBefore('/')
    return when {
        // Branches are tried in order and the first match wins, so a ConnectException whose
        // message says "timed out" is reported as a timeout.
        chain.contains("UnknownHost") || chain.contains("UnresolvedAddress") || chain.contains("Unable to resolve host") ->
            "Serveur introuvable ($host). Vérifie l'adresse du serveur, puis la connexion internet."
        chain.contains("Timeout") || chain.contains("timed out") ->
            "Le serveur met trop de temps à répondre. Réessaie dans un instant."
        chain.contains("SSL") || chain.contains("Certificate") || chain.contains("Handshake") ->
            "Connexion sécurisée impossible. Vérifie la date et l'heure du téléphone."
        chain.contains("ConnectException") || chain.contains("Network is unreachable") ->
            "Pas de connexion internet sur ce téléphone."
        else ->
            "Connexion au serveur impossible (${e::class.simpleName}: ${e.message})."
    }
}

/**
 * Construit la requête « upsert » à partir de l'arbre des matières.
 *
 * [keepTheme] permet d'exclure des thèmes ; une matière ou une unité n'est
 * envoyée que si au moins un de ses thèmes est conservé.
 */
fun upsertRequest(tree: List<Subject>, keepTheme: (String) -> Boolean = { true }): ApiRequest {
    val subjects = mutableListOf<SubjectRow>()
    val units = mutableListOf<UnitRow>()
    val themes = mutableListOf<ThemeRow>()
    val lessons = mutableListOf<LessonRow>()
    tree.forEachIndexed { si, s ->
        s.units.forEachIndexed { ui, u ->
            u.themes.forEachIndexed { ti, t ->
                if (!keepTheme(t.id)) return@forEachIndexed
                // Subjects and units are added once, at their first kept theme, so ones with no
                // kept theme are never sent. Positions si, ui and ti count skipped entries too, so
                // sent positions can have gaps.
                if (subjects.none { it.id == s.id }) subjects.add(SubjectRow(s.id, s.name, s.emoji, s.color, s.shadow, s.language, si, s.unitLabel, s.childIds, s.yearId))
                if (units.none { it.id == u.id }) units.add(UnitRow(u.id, s.id, u.number, u.title, ui))
                themes.add(ThemeRow(t.id, u.id, t.name, t.emoji, t.color, t.shadow, ti))
                // Every lesson of a kept theme is sent, with no filtering.
                t.lessons.forEachIndexed { li, l ->
                    lessons.add(LessonRow(l.id, t.id, l.title, l.skill, l.theory, l.exercises, li, l.variants))
                }
            }
        }
    }
    return ApiRequest("upsert", subjects, units, themes, lessons)
}
