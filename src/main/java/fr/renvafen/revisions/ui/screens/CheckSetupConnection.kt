/*
 * Tests a candidate server configuration with one pull request to its api function before anything
 * is saved. A Backend is built around the candidate, and the request is posted with the app secret
 * and any parent or admin token. A failing status becomes a BackendException that carries the
 * server's error code. On success, or on a family-inactive code, the server and secret fields are
 * saved and onDone runs; any other failure fills the error state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.AiCredit
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.BackendException
import fr.renvafen.revisions.data.ErrorBodyPublic
import fr.renvafen.revisions.data.INACTIVE_CODES
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.networkErrorMessage
import fr.renvafen.revisions.platform.AppConfig

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Clears checking in every case but never sets it.
 */
private suspend fun checkSetupConnection(
    settings: AppSettings, onDone: () -> Unit,
    candidate: AppConfig,
    server: MutableState<String>, secret: MutableState<String>,
    error: MutableState<String>, checking: MutableState<Boolean>,
) {
    try {
        // The provider lambda returns the candidate, so the unsaved configuration is the one being
        // tested.
        val backend = Backend({ candidate })
        // vérifie que le backend répond et que le secret coïncide
        val request = ApiRequest("pull")
        val endpoint = "api"
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        // A BackendException passes through unchanged; any other client failure is rewrapped with
        // a network message built from the server URL.
        val response: HttpResponse = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: BackendException) {
            throw e
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // runCatching turns an unreadable error body into null, so the status-based messages
            // below take over.
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (body?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (body?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(body!!.code!!)
            }
            if (body?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's own error text wins; a 503 whose body cannot be parsed gives the
            // not-responding message containing 503.
            val message = body?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (" + endpoint +
                    ") : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            // The code is kept so the outer catch can recognise an inactive family.
            throw BackendException(message, body?.code)
        }
        // Decoding checks that the body is a RemoteState; a decoding failure reaches the generic
        // catch, so nothing is saved.
        response.body<RemoteState>()
        // Saves the values held in server and secret, not fields read from candidate.
        settings.save(server.value, secret.value)
        onDone()
    } catch (e: BackendException) {
        // Famille inactive : la configuration est enregistrée quand même.
        if (e.code in INACTIVE_CODES) {
            settings.save(server.value, secret.value)
            settings.familyInactive = e.code
            onDone()
        } else {
            error.value = e.message ?: "Connexion impossible."
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Connexion impossible."
    } finally { checking.value = false }
}
