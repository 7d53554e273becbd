package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Subject

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.random.Random
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Partage de cours entre familles : jeton RV-<projet>-<CODE>, aperçu du
 * périmètre partagé, récupération du paquet et fusion dans l'arbre du
 * receveur.
 *  - La matière fusionne par NOM (insensible à la casse) dans l'arbre du
 *    receveur (créée si absente).
 */
object Sharing {

    /** Le jeton RV-<projet>-<CODE> porte le sous-domaine de l'URL du serveur
     *  (avant le premier '.') et le code du partage. */
    fun token(serverUrl: String, code: String): String =
        "RV-${serverUrl.substringAfter("://").substringBefore('.')}-$code"

    /** Résumé du périmètre partagé + aperçu des titres de leçons. */
    fun scope(kind: String, itemId: String): Pair<String, List<String>> = runCatching {
        // Any exception from a lookup, such as first() finding no year, yields the "deleted"
        // summary with no titles.
        when (kind) {
            "year" -> {
                val y = Catalog.years.first { it.id == itemId }
                val subs = Catalog.allSubjects.filter { it.yearId == itemId }
                val titles = subs.flatMap { s ->
                    s.units.flatMap { u -> u.themes.flatMap { t -> t.lessons.map { "${s.name} · ${it.title}" } } }
                }
                "🎒 Classe entière : ${y.label} (${subs.joinToString { it.name }} · ${titles.size} leçon(s))" to titles
            }
            "unit" -> {
                val (s, u) = Catalog.unit(itemId)
                val titles = u.themes.flatMap { t -> t.lessons.map { it.title } }
                "📗 ${s.emoji} ${s.name} · ${s.unitLabel} ${u.number}${if (u.title.isNotBlank()) " : ${u.title}" else ""} (${titles.size} leçon(s))" to titles
            }
            "subject" -> {
                val s = Catalog.subject(itemId)
                val titles = s.units.flatMap { u ->
                    u.themes.flatMap { t -> t.lessons.map { "${s.unitLabel} ${u.number} · ${it.title}" } }
                }
                "📚 Matière entière : ${s.emoji} ${s.name} (${s.units.size} ${s.unitLabel.lowercase()}(s), ${titles.size} leçon(s))" to titles
            }
            else -> { // theme
                val (s, u, t) = Catalog.theme(itemId)
                "🗂️ ${s.emoji} ${s.name} · ${s.unitLabel} ${u.number} · thème ${t.emoji} ${t.name} (${t.lessons.size} leçon(s))" to t.lessons.map { it.title }
            }
        }
    }.getOrDefault("Cours supprimé depuis le partage" to emptyList())

    /** Message de partage : invitation + lien d'install + code + résumé du périmètre. */
    fun message(title: String, token: String, serverUrl: String, scope: String? = null): String =
        "Je te partage le cours « $title » de l'app Révisions.\n" +
                (if (scope != null) "Contenu : $scope\n" else "") +
                "Pour installer l'app (Android) : ${AppUpdate.apkUrl(serverUrl)}\n" +
                "Dans l'app : espace parents → Gérer les cours → Importer un cours partagé, puis colle ce code :\n" +
                token

    /**
     * IGNORE_CASE lets both groups accept either case, and parse normalizes them. find rather than
     * a full match also pulls the token out of a whole pasted message. For example, "colle
     * rv-ab12-xyz789" gives ("ab12", "XYZ789").
     */
    private val tokenPattern = Regex("RV-([a-z0-9]+)-([A-Z0-9]{6,})", RegexOption.IGNORE_CASE)

    fun parse(token: String): Pair<String, String>? {
        val m = tokenPattern.find(token.trim()) ?: return null
        return m.groupValues[1].lowercase() to m.groupValues[2].uppercase()
    }

    /** POST /functions/v1/share → paquet partagé. Les erreurs remontent en
     *  [BackendException]. */
    suspend fun fetch(backend: Backend, token: String): SharedPackage {
        val (project, code) = parse(token)
            ?: throw BackendException("Code de partage invalide. Il ressemble à RV-xxxxxxxx-ABCD1234.")
        // A code of the configured server's project is fetched from the configured server's address.
        val configured = backend.configProvider().supabaseUrl.trimEnd('/')
        val server = if (configured.substringAfter("://").substringBefore('.').equals(project, ignoreCase = true)) configured
            else "https://$project.supabase.co"
        val url = "$server/functions/v1/share"
        val res = try {
            backend.client.post(url) {
                contentType(io.ktor.http.ContentType.Application.Json)
                setBody(ShareCodeRequest(code))
            }
        } catch (e: Exception) { throw BackendException(networkErrorMessage(e, server)) }
        if (!res.status.isSuccess()) {
            // If the error body cannot be read, the message falls back to the HTTP status code.
            val msg = runCatching { res.body<ErrorBodyPublic>().error }.getOrNull()
            throw BackendException(msg ?: "Partage introuvable (${res.status.value}).")
        }
        return res.body()
    }

    /**
     * Fusionne le paquet reçu dans l'arbre du receveur.
     * @param childIds enfants du receveur à qui router la matière créée.
     *   [yearId] année à poser sur la matière créée.
     * @return (nouvel arbre, ids des thèmes touchés, photos des leçons ajoutées).
     */
    fun merge(
        tree: List<Subject>,
        course: SharedCourse,
        childIds: List<String>,
        yearId: String = "",
    ): Triple<List<Subject>, Set<String>, List<fr.renvafen.revisions.data.ImportedPhotos>> {
        // A random 64-bit value is printed unsigned in base 36, so ids are at most 13 characters
        // after the prefix. No collision check is made.
        fun newId(prefix: String): String = "$prefix-${Random.nextLong().toULong().toString(36)}"

        val importedPhotos = mutableListOf<fr.renvafen.revisions.data.ImportedPhotos>()
        val mergedThemeIds = linkedSetOf<String>()
        // Matière du receveur de même nom, sinon créée.
        val existing = tree.firstOrNull { it.name.equals(course.subject.name, ignoreCase = true) }
        // Only a newly created subject receives childIds and yearId. An existing subject keeps its
        // own.
        var subject = existing ?: Subject(
            id = newId("s"),
            name = course.subject.name,
            emoji = course.subject.emoji,
            color = course.subject.color,
            shadow = course.subject.shadow,
            language = course.subject.language,
            units = emptyList(),
            unitLabel = course.subject.unitLabel,
            childIds = childIds,
            yearId = yearId,
        )
        for (cu in course.units) {
            // A unit matches by number only. When one already exists, the shared unit's title is
            // ignored.
            var unit = subject.units.firstOrNull { it.number == cu.number }
                ?: CourseUnit(id = newId("u"), number = cu.number, title = cu.title, themes = emptyList())
            for (ct in cu.themes) {
                // A theme matches by name, ignoring case, only within the matched unit. If names
                // repeat, the first one wins.
                var theme = unit.themes.firstOrNull { it.name.equals(ct.name, ignoreCase = true) }
                    ?: CourseTheme(id = newId("t"), name = ct.name, emoji = ct.emoji, color = ct.color, shadow = ct.shadow, lessons = emptyList())
                // Seules les leçons que le receveur n'a pas déjà (même titre),
                // avec de nouveaux ids de leçon.
                val toAdd = ct.lessons.filter { cl -> theme.lessons.none { it.title.equals(cl.title, ignoreCase = true) } }
                    .map { cl ->
                        val newLessonId = newId("l")
                        if (cl.photos.isNotEmpty()) {
                            // Photos are keyed to the new lesson id and the receiver's unit id,
                            // never to the sender's ids.
                            importedPhotos.add(ImportedPhotos(newLessonId, unit.id, cl.photos))
                        }
                        // Les leçons existantes ne sont pas touchées : on
                        // ajoute à côté.
                        Lesson(id = newLessonId, title = cl.title, skill = cl.skill, theory = cl.theory, exercises = cl.exercises, variants = cl.variants)
                    }
                theme = theme.copy(lessons = theme.lessons + toAdd)
                // The theme id is recorded even when every lesson was already present and nothing
                // was added.
                mergedThemeIds.add(theme.id)
                // Removing the theme by id and re-appending it moves an existing theme to the end
                // of the unit's theme list, so merging changes theme order.
                unit = unit.copy(themes = unit.themes.filter { it.id != theme.id } + theme)
            }
            // Units are re-sorted by number after each merge, so a replaced or new unit lands in
            // numeric order, not at the end.
            subject = subject.copy(units = (subject.units.filter { it.id != unit.id } + unit).sortedBy { it.number })
        }
        // An existing subject is replaced in place by id. A new one is appended.
        val newTree = if (existing != null) tree.map { if (it.id == subject.id) subject else it } else tree + subject
        return Triple(newTree, mergedThemeIds, importedPhotos)
    }

}
