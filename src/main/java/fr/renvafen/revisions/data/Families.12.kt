package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Admin-only calls. The admin token (x-admin-token header) is sent whenever
 * the backend holds one.
 */

@Serializable
data class AdminFamily(
    val id: String,
    val alias: String,
    val active: Boolean,
    val createdAt: String = "",
    val lastSeenAt: String? = null,
    val creditCents: Int = 0,       // solde crédit IA, en centimes (admin-only)
)

@Serializable
data class AdminFamiliesResponse(val families: List<AdminFamily> = emptyList())

@Serializable
data class AdminCreatedFamily(
    val family: AdminFamily,
    val joinCode: String,           // local-only; never sent back by the server afterwards
)

@Serializable
data class AdminRotateCodeResponse(val joinCode: String)

/** Unwraps supabase-kt's wrapped exception. Errors are always converted here
 *  for admin calls, so the match arm is defensive. */
private fun Throwable.unwrap(): Throwable = when (this) {
    is RestException -> BackendException(
        message = parseError?.message ?: "Erreur serveur : $description",
        code = parseError?.code,
    )
    else -> this
}

/** Liste des familles (admin). */
suspend fun SyncRepository.adminListFamilies(): AdminFamiliesResponse = try {
    post("admin_list_families", AdminRequest(action = "admin_list_families"))
} catch (e: Throwable) { throw e.unwrap() }

/** Crée une famille. Le code est sur la réponse et nulle part ailleurs — l'appelant
 *  doit l'afficher immédiatement (et l'enregistrer s'il doit survivre à un redémarrage). */
suspend fun SyncRepository.adminCreateFamily(alias: String): AdminCreatedFamily = try {
    // The alias is trimmed so spaces at either end are never sent.
    post("admin_create_family", AdminRequest(action = "admin_create_family", alias = alias.trim()))
} catch (e: Throwable) { throw e.unwrap() }

/** Régénère le code d'une famille (admin) — l'ancien code cesse immédiatement de
 *  fonctionner. Nécessaire pour faire partir un appareil précis : dans une famille
 *  multi-appareils tout le monde parle avec le même code, on ne peut pas
 *  révoquer un seul appareil côté serveur. */
suspend fun SyncRepository.adminRotateCode(familyId: String): String = try {
    post(
        "admin_rotate_code",
        AdminRequest(action = "admin_rotate_code", familyId = familyId),
        AdminRotateCodeResponse.serializer(),
    ).joinCode
} catch (e: Throwable) { throw e.unwrap() }

/** Active ou désactive une famille (admin). */
suspend fun SyncRepository.adminSetFamilyActive(familyId: String, active: Boolean) {
    try {
        post(
            "admin_set_family_active",
            AdminRequest(action = "admin_set_family_active", familyId = familyId, active = active),
        ) { JsonObject(emptyMap()) }
    } catch (e: Throwable) {
        // Passes on the converted error instead of the library's wrapper.
        throw e.unwrap()
    }
}

/** Fixe le solde crédit IA d'une famille (admin), en centimes. */
suspend fun SyncRepository.adminSetCredit(id: String, creditCents: Int): AdminFamiliesResponse {
    val backend = backend
    // The same name goes into the URL and into the 404 message.
    val fn = "api"
    val request = AdminRequest(action = "admin_set_credit", familyId = id, creditCents = creditCents)
    val config: AppConfig = backend.configProvider()
    // Checked before any request is built, so an unconfigured app never makes a network call.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    // Only failures while sending the request become network errors here; non-2xx statuses are
    // handled in the block below.
    val response: HttpResponse = try {
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is non-null, so a missing token
            // leaves the header out.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
        HttpStatement(builder, backend.client).execute()
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a status-based message.
        val ebp = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val value = response.status.value
        // These backend callbacks and the credit pause run before the throw, so the app state
        // changes even though the caller only sees an exception.
        if (ebp?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (ebp?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(ebp!!.code!!)
        }
        if (ebp?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // A server-supplied error text always wins; the status-based messages apply only when the
        // body is missing or unreadable.
        val error = ebp?.error ?: when {
            value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            value == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($value)."
        }
        throw BackendException(error, ebp?.code)
    }
    // A 2xx body is decoded as AdminFamiliesResponse, the return type.
    return response.body()
}
