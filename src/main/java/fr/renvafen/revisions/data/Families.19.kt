package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Change le code famille et garde en mémoire le nouveau jeton admin renvoyé
 * par le serveur.
 */
suspend fun SyncRepository.adminSetCode(code: String, current: String) {
  val holder = backend
  val api = backend
  val function = "api"
  val request = ApiRequest(
    op = "admin_set_code",
    currentPassword = current,
    newPassword = code,
  )
  val config = api.configProvider()
  if (!config.isConfigured) {
    throw BackendException("Le serveur n'est pas configuré.")
  }
  val response: HttpResponse = try {
    api.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
      contentType(ContentType.Application.Json)
      header("x-app-secret", config.appSecret)
      api.parentToken?.let { header("x-parent-token", it) }
      api.adminToken?.let { header("x-admin-token", it) }
      setBody(request)
    }
  } catch (e: Exception) {
    // Any exception from the request is rethrown as BackendException, so callers catch a single
    // type.
    throw BackendException(networkErrorMessage(e, config.supabaseUrl))
  }
  if (!response.status.isSuccess()) {
    // Le corps d'erreur est facultatif : un corps illisible donne null.
    val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    // These callbacks run before the throw, so their state changes even though the call fails.
    if (err?.code == "bad_family_code") {
      api.onBadFamilyCode()
    }
    if (err?.code in INACTIVE_CODES) {
      api.onFamilyInactive(err!!.code!!)
    }
    if (err?.code == "ai_credit") {
      AiCredit.paused = true
    }
    // A server-supplied message always wins over the status-based fallback text.
    val message = err?.error ?: when {
      status == 401 ->
        "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
      status == 404 ->
        "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
      status >= 500 ->
        "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
      else -> "Erreur du serveur ($status)."
    }
    throw BackendException(message, err?.code)
  }
  // The new admin token is stored only on success, so later requests send it as x-admin-token.
  holder.adminToken = response.body<AdminTokenResponse>().adminToken
}
