package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.KeyValueStore
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.math.abs
import kotlin.random.Random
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

/** État public de la famille. */
suspend fun SyncRepository.familyStatus(): FamilyStatus {
    val status = backend.post<ApiRequest, FamilyStatus>("api", ApiRequest("family_status"))
    // A missing credit counts as 1, so it does not pause AI. Zero or below pauses it. Any success
    // also clears a pause set by an earlier "ai_credit" error.
    AiCredit.paused = (status.aiCreditCents ?: 1) <= 0
    return status
}

// ══════════════════════════════════════════════════════════════════════════════
// admin_families : liste des familles
// ══════════════════════════════════════════════════════════════════════════════

suspend fun SyncRepository.adminFamilies(): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest("admin_families"))

/** Change le statut d'une famille depuis l'espace administrateur. */
suspend fun SyncRepository.adminSetStatus(id: String, status: String): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest("admin_set_status", id = id, status = status))

suspend fun SyncRepository.adminAddCredit(id: String, donatedCents: Int): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest(action = "admin_add_credit", id = id, donatedCents = donatedCents))

/** Enregistre les réglages globaux des coûts IA (action admin_set_settings). */
suspend fun SyncRepository.adminSetSettings(settings: AdminSettings): AdminFamiliesResponse {
    val request = AdminRequest(
        action = "admin_set_settings",
        creditPercent = settings.creditPercent,
        welcomeCreditCents = settings.welcomeCreditCents,
        claudeAlertCents = settings.claudeAlertCents,
    )
    return backend.post<AdminRequest, AdminFamiliesResponse>("api", request)
}

// Sets the Claude balance (in cents) on the server. A failed reply is turned
// into a BackendException, after its error body has been read if possible.
suspend fun SyncRepository.adminSetClaudeBalance(cents: Int): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest(action = "admin_claude_balance", cents = cents))

/**
 * Administration : ajoute [cents] centimes de crédit Claude. Les erreurs (mauvais jeton, réseau,
 * serveur) lèvent une [BackendException].
 */
suspend fun SyncRepository.adminClaudeTopUp(cents: Int): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest("admin_claude_topup", cents = cents))

// --- Administration (via `api`) ---

/** Renomme une famille (action `admin_rename` de la fonction `api`). */
suspend fun SyncRepository.adminRename(id: String, name: String): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest(action = "admin_rename", id = id, name = name))

/**
 * Réinitialise le mot de passe parent de la famille [id] : POST authentifié (app secret + jetons)
 * sur l'enveloppe api. 200 → objet, sinon [BackendException].
 */
suspend fun SyncRepository.adminResetParentPassword(id: String): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest("admin_reset_parent_password", id))

// -------- Implantation : ping de santé --------

/** Envoie le ping (identifiant d'installation, plateforme, version). Crée et mémorise
 *  l'identifiant d'installation s'il manque. Échec réseau ou réponse en erreur :
 *  lève une BackendException. */
suspend fun SyncRepository.ping(store: KeyValueStore, platform: String, version: String) {
    var installId = store.getString(KEY_INSTALL_ID)
    if (installId.isNullOrBlank()) {
        // Four random 64-bit values, taken unsigned so no minus sign appears, written in base 36
        // (up to 13 characters each) and joined by dashes.
        installId = (1..4)
            .joinToString("-") { Random.nextLong().toULong().toString(36) }
        // Saved before the request, so a failed ping reuses the same identifier next time.
        store.putString(KEY_INSTALL_ID, installId)
    }
    val request = ApiRequest(
        action = "ping",
        installId = installId,
        platform = platform,
        version = version,
    )
    backend.post<ApiRequest, OkResponse>("api", request)
}

/** Fixe le solde crédit IA d'une famille (admin), en centimes. */
suspend fun SyncRepository.adminSetCredit(id: String, creditCents: Int): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest(action = "admin_set_credit", id = id, creditCents = creditCents))

/** Récupère les crédits d'une famille via l'API d'administration. */
suspend fun SyncRepository.adminFamilyCredits(id: String): List<CreditEntry> =
    backend.post<AdminRequest, CreditsResponse>("api", AdminRequest("admin_family_credits", id)).credits

/** Modifie le montant donné d'une ligne de crédit (admin) et renvoie les crédits à jour. */
suspend fun SyncRepository.adminUpdateCredit(id: String, creditId: Long, donatedCents: Int): List<CreditEntry> =
    backend.post<AdminRequest, CreditsResponse>("api", AdminRequest("admin_update_credit", id, null, donatedCents, null, creditId)).credits

/** Supprime un crédit (action admin) et renvoie la liste des crédits à jour. */
suspend fun SyncRepository.adminDeleteCredit(id: String, creditId: Long): List<CreditEntry> =
    backend.post<AdminRequest, CreditsResponse>("api", AdminRequest("admin_delete_credit", id, creditId = creditId)).credits

/** Statut de mon code famille et empreinte du jeton de la famille. */
suspend fun SyncRepository.adminCodeStatus(): AdminCodeStatus =
    backend.post<ApiRequest, AdminCodeStatus>("api", ApiRequest("admin_code_status"))

/** Active ou désactive le code admin. Lève [BackendException] avec le vrai message d'erreur si ça échoue. */
suspend fun SyncRepository.adminSetCodeEnabled(enabled: Boolean): AdminCodeStatus =
    backend.post<ApiRequest, AdminCodeStatus>("api", ApiRequest("admin_code_enabled", enabled = enabled))

/**
 * Envoie le code administrateur au backend et garde le token admin renvoyé.
 * Les réponses d'erreur sont traduites en [BackendException].
 */
suspend fun SyncRepository.adminUnlock(code: String) {
    val response = backend.post<ApiRequest, AdminTokenResponse>("api", ApiRequest(action = "admin_unlock", code = code))
    // The admin token is replaced only after a successful response; every failure path above
    // leaves the previous token unchanged.
    backend.adminToken = response.adminToken
}

/**
 * Change le code famille et garde en mémoire le nouveau jeton admin renvoyé
 * par le serveur.
 */
suspend fun SyncRepository.adminSetCode(code: String, current: String?) {
  val request = ApiRequest(
    action = "admin_set_code",
    currentPassword = current,
    newPassword = code,
  )
  val response = backend.post<ApiRequest, AdminTokenResponse>("api", request)
  // The new admin token is stored only on success, so later requests send it as x-admin-token.
  backend.adminToken = response.adminToken
}

/** La session « administration » est-elle ouverte ? */
val SyncRepository.adminUnlocked: Boolean
    get() = this.backend.adminToken != null

/** Consommation d'aide-devoirs. */
suspend fun SyncRepository.aiUsage(): AiUsage =
    backend.post<ApiRequest, AiUsage>("api", ApiRequest("ai_usage"))

/**
 * Supprime la famille [id] (action administrateur) : POST JSON sur la fonction "api".
 * Authentification via l'en-tête x-app-secret ; les éventuels jetons (profil parent, admin)
 * sont transmis eux aussi.
 */
suspend fun SyncRepository.adminDeleteFamily(id: String): AdminFamiliesResponse =
    backend.post<AdminRequest, AdminFamiliesResponse>("api", AdminRequest("admin_delete_family", id))
