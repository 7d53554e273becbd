package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.math.abs
import kotlin.text.padStart
import kotlin.text.removeSuffix

private const val KEY_INSTALL_ID = "install_id"

/** Format a euro amount in cents, like "12,50 €". */
fun euros(cents: Int): String {
    // The sign is kept apart so the split works on the magnitude, e.g. -1205 gives "-12,05 €" and
    // 5 gives "0,05 €".
    val sign = if (cents < 0) "-" else ""
    val abs = abs(cents)
    val e = abs / 100
    val c = abs % 100
    return "$sign$e,${c.toString().padStart(2, '0')} €"
}

/** Format an amount in cents with a dollar sign, like "5,00 $". */
fun dollars(cents: Int): String = euros(cents).removeSuffix(" €") + " $"

suspend fun Backend.createFamily(serverUrl: String, request: CreateFamilyRequest): CreateFamilyResponse {
    val base = AppSettings.normalizeServerUrl(serverUrl)
    // A blank address is rejected before any network call.
    if (base.isBlank()) throw BackendException("Indiquez l'adresse du serveur.")
    val response = try {
        client.post("$base/functions/v1/api") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    } catch (e: Exception) {
        // Any failure while sending becomes a BackendException.
        throw BackendException(networkErrorMessage(e, base))
    }
    if (!response.status.isSuccess()) {
        // An unreadable error body becomes null, so the message falls back to the HTTP status
        // code.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        throw BackendException(
            body?.error ?: "Erreur du serveur (${response.status.value}).",
            body?.code,
        )
    }
    return response.body()
}
