/*
 * Formats amounts in cents as text and sends JSON POST requests to the server path
 * functions/v1/api for family status, family and credit administration, admin code handling, usage
 * and a health ping. Most calls read settings from backend.configProvider(), stop before sending
 * when they are not configured, and send x-app-secret plus whichever parent and admin tokens
 * backend holds at that moment. A thrown transport exception becomes a BackendException built by
 * networkErrorMessage. A non-2xx reply is read as ErrorBodyPublic when possible; its code can
 * trigger backend callbacks or pause AiCredit, and the thrown BackendException carries the
 * server's text or a message chosen by HTTP status. adminUnlock and adminSetCode store the
 * returned admin token on backend, later calls send it, and adminUnlocked reports whether one is
 * held.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.platform.KeyValueStore
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.math.abs
import kotlin.random.Random
import kotlin.text.padStart
import kotlin.text.removeSuffix

/**
 * Key under which the installation identifier is stored; ping reads and writes the same text as a
 * literal, so the two must stay identical if either is changed.
 */
private const val KEY_INSTALL_ID = "install_id"

/** Format a euro amount in cents, like "12,50 €". */
fun euros(cents: Int): String {
    val sign = if (cents < 0) "-" else ""
    val abs = abs(cents)
    // Integer division and modulo on the absolute value: 1999 gives 19 whole units and 99 cents,
    // 100 gives 1 and 0.
    val e = abs / 100
    val c = abs % 100
    // padStart keeps a one-digit remainder in the hundredths place: 107 has remainder 7, padded to
    // "07", so the text is "1,07 €" and not "1,7 €"; a zero remainder becomes "00".
    return "$sign$e,${c.toString().padStart(2, '0')} €"
}

/** Format an amount in cents with a dollar sign, like "5,00 $". */
fun dollars(cents: Int): String = euros(cents).removeSuffix(" €") + " $"

/**
 * Creates a family on the server address the caller passes instead of the configured one, and
 * sends no x-app-secret or token headers. On a failed reply it only throws: no backend callback
 * runs and AiCredit is left untouched.
 */
suspend fun Backend.createFamily(serverUrl: String, request: CreateFamilyRequest): CreateFamilyResponse {
    // The address is normalized before use and a blank result is refused before any request, so an
    // empty field gives the prompt to enter the server address rather than a request to a
    // malformed URL.
    val base = AppSettings.normalizeServerUrl(serverUrl)
    if (base.isBlank()) throw BackendException("Indiquez l'adresse du serveur.")
    val response = try {
        // The path is appended to the normalized base as is; no trailing slash is trimmed here,
        // unlike the configured-address calls below that use trimEnd.
        client.post("$base/functions/v1/api") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    } catch (e: Exception) {
        // Every exception from sending is caught, not only I/O ones, and rewritten with the
        // normalized base, so the caller always receives a BackendException for a failed send.
        throw BackendException(networkErrorMessage(e, base))
    }
    if (!response.status.isSuccess()) {
        // runCatching turns an unreadable or non-JSON error body into null, so the status-based
        // text still applies; the server code, when present, is passed on so callers can branch on
        // it.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        throw BackendException(
            body?.error ?: "Erreur du serveur (${response.status.value}).",
            body?.code,
        )
    }
    // The success body is decoded as CreateFamilyResponse, taken from the declared return type.
    return response.body()
}

/** État public de la famille. */
suspend fun familyStatus(repository: SyncRepository): FamilyStatus {
    val backend = repository.backend
    val fn = "api"
    val request = ApiRequest("family_status")
    // The configuration is read anew on each call; when isConfigured is false the function throws
    // before building any request.
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val res: HttpResponse = try {
        // trimEnd removes every trailing slash, so a base ending in one or several slashes still
        // yields exactly one slash before functions/v1/api.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn) {
            contentType(ContentType.Application.Json)
            // The app secret is always sent; each token header is added only when backend
            // currently holds that token, so before adminUnlock no x-admin-token is sent.
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // The configured address is passed to networkErrorMessage so the message can refer to the
        // server that was tried.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!res.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message built from the status.
        val err = runCatching { res.body<ErrorBodyPublic>() }.getOrNull()
        // The numeric status is kept apart for the fallback messages, since the error body may be
        // null.
        val code = res.status.value
        // The callback runs before the exception is thrown, so backend learns of the rejected
        // family code even when the caller only catches the exception.
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        // The membership test only passes for a code listed in INACTIVE_CODES, which the !!
        // operators rely on; the matched code is forwarded unchanged so backend can tell the
        // inactive states apart.
        if (err?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(err!!.code!!)
        }
        // An ai_credit error pauses AiCredit; the pause stays until a successful familyStatus sets
        // it from the returned balance.
        if (err?.code == "ai_credit") {
            AiCredit.setPaused(true)
        }
        // The server's own error text wins. Otherwise the status decides: 401 and 404 have fixed
        // texts, 500 and above include the code, e.g. 503 gives "Le serveur ne répond pas
        // (503)...", and anything else, such as 403 or 409, gives "Erreur du serveur (403).".
        val message = err?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction (" + fn +
                ") : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas (" + code +
                "). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur (" + code + ")."
        }
        // The server code, possibly null, travels with the message so callers can distinguish
        // error kinds without parsing the text.
        throw BackendException(message, err?.code)
    }
    // The status is decoded before AiCredit is touched, so a reply that cannot be decoded leaves
    // the pause flag unchanged.
    val status: FamilyStatus = res.body()
    // A missing aiCreditCents counts as 1 so an unknown balance never pauses: 0 or a negative
    // value gives true, null gives false, 250 gives false; the flag is written on every success,
    // which also clears an earlier pause.
    AiCredit.setPaused((status.aiCreditCents ?: 1) <= 0)
    return status
}

// ══════════════════════════════════════════════════════════════════════════════
// admin_families : liste des familles
// ══════════════════════════════════════════════════════════════════════════════

suspend fun SyncRepository.adminFamilies(): AdminFamiliesResponse {
    // Lists the families for administration. Sending and error handling follow the same steps as
    // familyStatus, but a successful reply leaves AiCredit as it is.
    val backend = this.backend
    val fn = "api"
    // Only the action is set; no family id is needed to list them all.
    val request = AdminRequest("admin_families")
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // The path is written out in full here, while fn holds the same name for the 404 text;
        // both must change together if the function is renamed.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur peut être absent ou illisible : on ne le lit qu'au mieux.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        // When code is null or not listed, the test is false and nothing is forwarded.
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else          -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    // The reply is decoded as AdminFamiliesResponse, the type most admin actions below also
    // return.
    return response.body()
}

/** Change le statut d'une famille depuis l'espace administrateur. */
suspend fun SyncRepository.adminSetStatus(id: String, status: String): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    // Named arguments leave the other AdminRequest parameters at their defaults.
    val request = AdminRequest("admin_set_status", id = id, status = status)
    val config = backend.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response: HttpResponse = try {
        // The same fn value builds both the URL and the 404 message, so they cannot disagree.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il ne se lit pas, on retombe sur un message selon le code HTTP.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val code = response.status.value
        // The three code checks are independent ifs, so they are all evaluated; each one can only
        // fire for its own code value.
        if (err?.code == "bad_family_code") backend.onBadFamilyCode()
        if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
        if (err?.code == "ai_credit") AiCredit.paused = true
        val message = err?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($code)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}

/**
 * Sends a donated amount in cents for family id; no sign or range check is made here, so zero or
 * negative values go to the server unchanged.
 */
suspend fun SyncRepository.adminAddCredit(id: String, donatedCents: Int): AdminFamiliesResponse {
    val backend = backend
    val function = "api"
    // donatedCents is the only amount field filled; the other amount fields of AdminRequest keep
    // their defaults.
    val request = AdminRequest(action = "admin_add_credit", id = id, donatedCents = donatedCents)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // The URL is built by concatenation from function, the same name used in the 404 text.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message built from the status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = errorBody?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    return response.body()
}

/** Enregistre les réglages globaux des coûts IA (action admin_set_settings). */
suspend fun SyncRepository.adminSetSettings(settings: AdminSettings): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    // Only creditPercent, welcomeCreditCents and claudeAlertCents are copied, each by name; any
    // other field of AdminSettings is not sent.
    val request = AdminRequest(
        action = "admin_set_settings",
        creditPercent = settings.creditPercent,
        welcomeCreditCents = settings.welcomeCreditCents,
        claudeAlertCents = settings.claudeAlertCents,
    )
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // A complete HttpRequestBuilder is passed to post instead of a URL and block; the method,
        // URL, headers and body are the same as in the other calls, so the server sees an
        // identical request.
        backend.client.post(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        )
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (err?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(err!!.code!!)
        }
        if (err?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = err?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}

// Sets the Claude balance (in cents) on the server. A failed reply is turned
// into a BackendException, after its error body has been read if possible.
suspend fun SyncRepository.adminSetClaudeBalance(cents: Int): AdminFamiliesResponse {
    val backend = backend
    val function = "api"
    val request = AdminRequest(action = "admin_claude_balance", cents = cents)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // The URL is set inside the block instead of being passed to post; the request that
        // results has the same shape as elsewhere.
        backend.client.post {
            method = HttpMethod.Post
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message by status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = errorBody?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    return response.body()
}

/**
 * Administration : ajoute [cents] centimes de crédit Claude. Les erreurs (mauvais jeton, réseau,
 * serveur) lèvent une [BackendException].
 */
suspend fun SyncRepository.adminClaudeTopUp(cents: Int): AdminFamiliesResponse {
    val backend = backend
    // The action is passed positionally as the first argument and cents by name; no family id is
    // sent for this action.
    val request = AdminRequest("admin_claude_topup", cents = cents)
    val config = backend.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response = try {
        // The path is written out directly; the 404 text below repeats the name "api" by hand to
        // match it.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // Same handling as above in a compact form: callback for a rejected family code,
        // forwarding of an inactive code, pause on ai_credit.
        if (err?.code == "bad_family_code") backend.onBadFamilyCode()
        if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
        if (err?.code == "ai_credit") AiCredit.paused = true
        val message = err?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}

// --- Administration (via `api`) ---

/** Renomme une famille (action `admin_rename` de la fonction `api`). */
suspend fun SyncRepository.adminRename(id: String, name: String): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    // Both the id and the new name are given by name, so the order of AdminRequest's parameters
    // does not matter here.
    val request = AdminRequest(action = "admin_rename", id = id, name = name)
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }

    // Seuls les échecs réseau de l'envoi sont traduits en message lisible.
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }

    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on se rabat sur le code HTTP.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // Error text from the server is preferred; the HTTP status only chooses a text when the
        // body has none or could not be read.
        val message = errorBody?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }

    return response.body()
}

/**
 * Réinitialise le mot de passe parent de la famille [id] : POST authentifié (app secret + jetons)
 * sur l'enveloppe api. 200 → objet, sinon [BackendException].
 */
suspend fun SyncRepository.adminResetParentPassword(id: String): AdminFamiliesResponse {
    // Asks the server to reset the parent password of family id and returns the server's
    // AdminFamiliesResponse; the new password, if any, comes only from that reply.
    val s = backend
    val function = "api"
    // id is given positionally as AdminRequest's second argument, the same slot used by
    // adminFamilyCredits and adminDeleteFamily.
    val body = AdminRequest("admin_reset_parent_password", id)
    val config = s.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response = try {
        s.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            s.parentToken?.let { header("x-parent-token", it) }
            s.adminToken?.let { header("x-admin-token", it) }
            setBody(body)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    // A 2xx reply returns at once; every line below runs only for a failed status and ends in a
    // throw.
    if (response.status.isSuccess()) return response.body<AdminFamiliesResponse>()
    val error = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    if (error?.code == "bad_family_code") s.onBadFamilyCode()
    if (error?.code in INACTIVE_CODES) s.onFamilyInactive(error!!.code!!)
    // Plafond de crédit IA atteint : l'IA passe en pause.
    if (error?.code == "ai_credit") AiCredit.paused = true
    // Message par défaut quand l'API répond une erreur sans message.
    val message = error?.error ?: when {
        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
        status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
        else -> "Erreur du serveur ($status)."
    }
    throw BackendException(message, error?.code)
}

// -------- Implantation : ping de santé --------

/** Envoie le ping (identifiant d'installation, plateforme, version). Crée et mémorise
 *  l'identifiant d'installation s'il manque. Échec réseau ou réponse en erreur :
 *  lève une BackendException. */
suspend fun SyncRepository.ping(store: KeyValueStore, platform: String, version: String) {
    // The identifier is created at most once and stored before any request, so a failed ping keeps
    // it for the next call; a blank stored value counts as missing and is replaced.
    var installId = store.getString("install_id")
    if (installId.isNullOrBlank()) {
        // Four random 64-bit values are read as unsigned and written in base 36, each from 1 to 13
        // characters long, then joined with hyphens into four parts.
        installId = (1..4)
            .joinToString("-") { Random.nextLong().toULong().toString(36) }
        store.putString("install_id", installId)
    }
    val backend = backend
    val path = "api"
    // The ping carries the installation identifier, platform and version given by the caller, with
    // no check on their content.
    val request = ApiRequest(
        action = "ping",
        installId = installId,
        platform = platform,
        version = version,
    )
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        // The Unicode escapes produce the same accented text as the literal accents used by the
        // other functions.
        throw BackendException("Le serveur n'est pas configur\u00e9.")
    }
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + path) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message by status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = errorBody?.error ?: when {
            status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($path) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
            status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    // The reply is read as OkResponse and its content dropped; the call only confirms the reply
    // has that shape, and a reply that cannot be read this way raises the decoding exception, not
    // a BackendException.
    response.body<OkResponse>()
}

/** Fixe le solde crédit IA d'une famille (admin), en centimes. */
suspend fun SyncRepository.adminSetCredit(id: String, creditCents: Int): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    val request = AdminRequest(action = "admin_set_credit", id = id, creditCents = creditCents)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // The request is built up front in a builder, then run below on backend.client.
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
        // HttpStatement runs the built request on the client; execute without a block returns the
        // response after its body has been received, so the body can still be read after this try.
        HttpStatement(builder, backend.client).execute()
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a status-based message.
        val ebp = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val value = response.status.value
        if (ebp?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (ebp?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(ebp!!.code!!)
        }
        if (ebp?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val error = ebp?.error ?: when {
            value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            value == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($value)."
        }
        throw BackendException(error, ebp?.code)
    }
    return response.body()
}

/** Récupère les crédits d'une famille via l'API d'administration. */
suspend fun SyncRepository.adminFamilyCredits(id: String): List<CreditEntry> {
    val backend = backend
    val fn = "api"
    val request = AdminRequest("admin_family_credits", id)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // The URL and method are set inside the block; the path is written out while fn serves the
        // 404 text.
        backend.client.post {
            method = HttpMethod.Post
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : on retombe sur un message selon le statut HTTP.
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
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    // The reply is a CreditsResponse wrapper and only its credits list is returned; an empty list
    // means the server listed no entries.
    return response.body<CreditsResponse>().credits
}

/** Modifie le montant donné d'une ligne de crédit (admin) et renvoie les crédits à jour. */
suspend fun SyncRepository.adminUpdateCredit(id: String, creditId: Long, donatedCents: Int): List<CreditEntry> {
    val backend = backend
    val function = "api"
    // All arguments are positional, so which AdminRequest fields receive null, donatedCents and
    // creditId follows that constructor's parameter order; reordering its parameters would change
    // what is sent.
    val request = AdminRequest("admin_update_credit", id, null, donatedCents, null, creditId)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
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
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    return response.body<CreditsResponse>().credits
}

/** Supprime un crédit (action admin) et renvoie la liste des crédits à jour. */
suspend fun SyncRepository.adminDeleteCredit(id: String, creditId: Long): List<CreditEntry> {
    val backend = backend
    val function = "api"
    // id stays in the second position while creditId is given by name, leaving the fields between
    // them at their defaults.
    val request = AdminRequest("admin_delete_credit", id, creditId = creditId)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : un décodage raté retombe sur un message générique.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (err?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(err!!.code!!)
        }
        if (err?.code == "ai_credit") {
            AiCredit.paused = true
        }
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
    // Same unwrapping as adminFamilyCredits: the CreditsResponse wrapper is dropped and only its
    // list returned.
    return response.body<CreditsResponse>().credits
}

/** Statut de mon code famille et empreinte du jeton de la famille. */
suspend fun SyncRepository.adminCodeStatus(): AdminCodeStatus {
    val backend = this.backend
    // The request names only the action; which tokens are sent decides what the server sees of the
    // caller.
    val request = ApiRequest("admin_code_status")
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response = try {
        backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    // The if is an expression: the success branch yields the decoded AdminCodeStatus and the other
    // branch always throws, so it never produces a value.
    return if (response.status.isSuccess()) {
        response.body<AdminCodeStatus>()
    } else {
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val value = response.status.value
        // Le serveur a refusé le code FAMILLE.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        // Famille gelée/supprimée : avertir l'UI.
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        // Problème de crédit IA signalé par le serveur : on met en pause.
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The exception is built inline: the server's text when readable, else the status-based
        // text, and the server code, possibly null.
        throw BackendException(
            body?.error ?: when {
                value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                value == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($value)."
            },
            body?.code,
        )
    }
}

/** Active ou désactive le code admin. Lève [BackendException] avec le vrai message d'erreur si ça échoue. */
suspend fun SyncRepository.adminSetCodeEnabled(enabled: Boolean): AdminCodeStatus {
    val backend = backend
    // enabled is sent by name; the reply is decoded as AdminCodeStatus, the type adminCodeStatus
    // returns.
    val request = ApiRequest("admin_code_enabled", enabled = enabled)
    val config = backend.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    // The local function only wraps the request, so failures it raises are still caught by the try
    // below and reported as network errors.
    suspend fun postToApi(): HttpResponse {
        return backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    }
    val response = try {
        postToApi()
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    // Success returns at once; all following lines handle a failed status.
    if (response.status.isSuccess()) return response.body()
    val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    // Code famille incorrect : on prévient l'appli.
    if (body?.code == "bad_family_code") backend.onBadFamilyCode()
    // Famille inactive : on transmet le code reçu.
    body?.code?.takeIf { it in INACTIVE_CODES }?.let { backend.onFamilyInactive(it) }
    // Crédit IA épuisé : marque le service en pause.
    if (body?.code == "ai_credit") AiCredit.setPaused(true)
    throw BackendException(
        body?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        },
        code = body?.code,
    )
}

/**
 * Envoie le code administrateur au backend et garde le token admin renvoyé.
 * Les réponses d'erreur sont traduites en [BackendException].
 */
suspend fun SyncRepository.adminUnlock(code: String) {
    val function = "api"
    // The admin code is sent in the body under code, while the headers carry the app secret and
    // any tokens already held.
    val request = ApiRequest(action = "admin_unlock", code = code)
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configur\u00e9.")
    }
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            // An admin token already held is sent too, so calling this again while unlocked also
            // carries the current token.
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message générique.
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
        val message = body?.error ?: when {
            status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
            status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    // Only a successful reply replaces backend.adminToken; on any failure the earlier token stays,
    // so adminUnlocked keeps its previous value. adminUnlocked becomes true only if the decoded
    // token is non-null.
    backend.adminToken = response.body<AdminTokenResponse>().adminToken
}

/**
 * Change le code famille et garde en mémoire le nouveau jeton admin renvoyé
 * par le serveur.
 */
suspend fun adminSetCode(sync: SyncRepository, code: String, current: String?) = with(sync) {
  // holder and api both refer to backend: the request is sent through api and the new token stored
  // through holder, on the same object.
  val holder = backend
  val api = backend
  val function = "api"
  // current may be null and is then passed as a null currentPassword; code becomes newPassword.
  val request = ApiRequest(
    action = "admin_set_code",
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
      // The admin token held before the change is sent, so the server sees the current session
      // while the code is being replaced.
      api.adminToken?.let { header("x-admin-token", it) }
      setBody(request)
    }
  } catch (e: Exception) {
    throw BackendException(networkErrorMessage(e, config.supabaseUrl))
  }
  if (!response.status.isSuccess()) {
    // Le corps d'erreur est facultatif : un corps illisible donne null.
    val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    if (err?.code == "bad_family_code") {
      api.onBadFamilyCode()
    }
    if (err?.code in INACTIVE_CODES) {
      api.onFamilyInactive(err!!.code!!)
    }
    if (err?.code == "ai_credit") {
      AiCredit.paused = true
    }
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
  // The new token replaces the old one only after a successful reply. The function's result is the
  // with block's value, and its last statement is an assignment, so callers get Unit.
  holder.adminToken = response.body<AdminTokenResponse>().adminToken
}

/** La session « administration » est-elle ouverte ? */
val SyncRepository.adminUnlocked: Boolean
    get() = this.backend.adminToken != null

/** Consommation d'aide-devoirs. */
suspend fun SyncRepository.aiUsage(): AiUsage {
    val backend = this.backend
    val functionName = "api"
    // The body names only the action; any tokens go in the headers.
    val request = ApiRequest("ai_usage")
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }

    // Le code secret de l'application voyage en en-tête, pas dans le corps.
    val response: HttpResponse = try {
        // functionName feeds both the URL and the 404 message, so the two always name the same
        // function.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$functionName") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }

    if (!response.status.isSuccess()) {
        // Même quand la réponse d'échec n'a pas la bonne forme `{error, code}`, l'appelant
        // doit recevoir un message exploitable, pas l'exception brute du moteur de
        // sérialisation.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // Code d'application dédié → l'interface peut basculer sur le bon écran.
        if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
        if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
        if (errorBody?.code == "ai_credit") AiCredit.paused = true
        // 401 : code secret de l'application absent ou changé.
        // 404 : la fonction n'est pas déployée (ou l'URL du projet est fausse).
        // ≥ 500 : le projet Supabase a pu être mis en pause après une période d'inactivité.
        val message = errorBody?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    // The success body is decoded as AiUsage, taken from the declared return type.
    return response.body()
}

/**
 * Supprime la famille [id] (action administrateur) : POST JSON sur la fonction "api".
 * Authentification via l'en-tête x-app-secret ; les éventuels jetons (profil parent, admin)
 * sont transmis eux aussi.
 */
suspend fun SyncRepository.adminDeleteFamily(id: String): AdminFamiliesResponse {
    // Deletes family id and returns the server's AdminFamiliesResponse; failures are handled the
    // same way as in the other admin calls.
    val b = backend
    val path = "api"
    val req = AdminRequest("admin_delete_family", id)
    val cfg = b.configProvider()
    if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val s = try {
        // The URL is built inside the try, so its construction is covered by the same catch as the
        // send.
        val url = cfg.supabaseUrl.trimEnd('/') + "/functions/v1/$path"
        // preparePost only builds a statement; execute runs it and returns the response with its
        // body already received, so s can be read after this block.
        b.client.preparePost(url) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", cfg.appSecret)
            b.parentToken?.let { header("x-parent-token", it) }
            b.adminToken?.let { header("x-admin-token", it) }
            setBody(req)
        }.execute()
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
    }
    if (!s.status.isSuccess()) {
        // An unreadable error body gives null, and the status then chooses the message below.
        val err = runCatching { s.body<ErrorBodyPublic>() }.getOrNull()
        val httpStatus = s.status.value
        if (err?.code == "bad_family_code") b.onBadFamilyCode()
        // Famille suspendue/supprimée : on prévient l'application avec le code reçu.
        if (err?.code in INACTIVE_CODES) b.onFamilyInactive(err!!.code!!)
        // Crédits IA épuisés : l'IA est mise en pause.
        if (err?.code == "ai_credit") AiCredit.paused = true
        throw BackendException(
            err?.error ?: when {
                httpStatus == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                httpStatus == 404 -> "Le serveur ne connaît pas cette fonction ($path) : elle n'est peut-être pas déployée."
                httpStatus >= 500 -> "Le serveur ne répond pas ($httpStatus). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($httpStatus)."
            },
            err?.code,
        )
    }
    // The success body is decoded as AdminFamiliesResponse from the declared return type.
    return s.body()
}
