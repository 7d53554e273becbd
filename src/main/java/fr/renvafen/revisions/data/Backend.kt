package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Accès aux fonctions Edge Supabase. Le jeton parent et le jeton admin ne sont gardés qu'en
 * mémoire et sont envoyés en en-tête à chaque appel.
 */
class Backend(
    val configProvider: () -> AppConfig,
    val onBadFamilyCode: () -> Unit = {},
    val onFamilyInactive: (String) -> Unit = {},
) {
    val client = HttpClient {
        install(ContentNegotiation) {
            // Unknown fields in server replies are ignored, and null properties are left out of
            // request bodies.
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
        // Délai élevé (200 s) pour laisser aboutir les requêtes longues.
        install(HttpTimeout) {
            requestTimeoutMillis = 200_000
            socketTimeoutMillis = 200_000
        }
    }

    var parentToken: String? = null
    var adminToken: String? = null

    // Inline with reified types so the request and response classes reach the serializer; a public
    // inline function may only use public members, which is why client and the tokens are public.
    suspend inline fun <reified B, reified T> post(function: String, body: B): T {
        val config = configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }

        val response = try {
            // trimEnd avoids a double slash when the configured URL ends with '/'.
            client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Each token header is sent only while its token is non-null.
                parentToken?.let { header("x-parent-token", it) }
                adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }

        if (!response.status.isSuccess()) {
            // The error body may be missing or not JSON; err is then null and only the HTTP status
            // picks the message.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // Code de famille refusé : prévenir l'appelant.
            if (err?.code == "bad_family_code") onBadFamilyCode()
            // Famille inactive : transmettre le code reçu.
            if (err?.code in INACTIVE_CODES) onFamilyInactive(err!!.code!!)
            // Crédit IA épuisé : mettre l'IA en pause.
            if (err?.code == "ai_credit") AiCredit.paused = true
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        return response.body()
    }
}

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
