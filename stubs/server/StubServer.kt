// STAND-IN: a small replacement for the app's Supabase Edge Functions server, which can't be had here.
// It answers `POST /functions/v1/{api|share|generate-lesson|generate-variants|grade-answer|tag-exercises|
// prepare-speech}` and serves `GET /storage/v1/object/public/...`, on 127.0.0.1, keeping every family's state in
// memory and in one JSON file. The language-model functions are plain stand-ins built from the request.
// Settings (Java system property, else environment variable):
//   server.port / SERVER_PORT            port (default 8787)
//   server.state / SERVER_STATE          the JSON state file (default server-state.json)
//   server.storage / SERVER_STORAGE      folder served as the storage bucket `app` (default server-storage)
//   server.adminCode / SERVER_ADMIN_CODE family code of the admin family (created, active, if no family has it)
package fr.renvafen.revisions.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.renvafen.revisions.data.Member
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset

/** An error answered as `{error, code}` with [status]. */
class ApiError(val status: Int, val code: String, message: String) : Exception(message)

/** A response: its body and the serializer that writes it. */
class Reply<T>(val value: T, val serializer: KSerializer<T>)

val serverJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

data class ServerSettings(val port: Int, val stateFile: File, val storageDir: File, val adminCode: String?) {
    companion object {
        private fun setting(property: String, env: String): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

        fun fromSystem() = ServerSettings(
            port = setting("server.port", "SERVER_PORT")?.toInt() ?: 8787,
            stateFile = File(setting("server.state", "SERVER_STATE") ?: "server-state.json"),
            storageDir = File(setting("server.storage", "SERVER_STORAGE") ?: "server-storage"),
            adminCode = setting("server.adminCode", "SERVER_ADMIN_CODE"),
        )
    }
}

object StubServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val settings = ServerSettings.fromSystem()
        start(settings)
        println("Serveur de remplacement prêt : http://127.0.0.1:${settings.port} (état : ${settings.stateFile.absolutePath})")
        Thread.currentThread().join()
    }

    /** Starts the server; stop it with `stop(0)`. */
    fun start(settings: ServerSettings): HttpServer {
        val store = Store(settings)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", settings.port), 0)
        // No executor: one thread handles the requests one after the other, so the state needs no lock.
        server.createContext("/functions/v1/") { ex -> store.handle(ex) }
        server.createContext("/storage/v1/object/public/") { ex -> store.download(ex) }
        server.start()
        return server
    }
}

fun nowIso(): String = Instant.now().toString()
fun currentMonth(): String = YearMonth.now(ZoneOffset.UTC).toString()
private val random = SecureRandom()
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
fun randomCode(length: Int) = String(CharArray(length) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
fun randomToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun newId(prefix: String) = "$prefix-${random.nextLong().toULong().toString(36)}"
fun hash(secret: String): String =
    MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }

/** The whole state, its file, and the HTTP entry points. */
class Store(private val settings: ServerSettings) {
    val data: ServerData = if (settings.stateFile.exists())
        serverJson.decodeFromString(ServerData.serializer(), settings.stateFile.readText()) else ServerData()
    private val api = Api(this)

    init {
        settings.adminCode?.let { code ->
            val named = data.families.firstOrNull { it.code == code }
            when {
                named != null -> { data.adminFamilyId = named.id; named.status = "active" }
                data.families.none { it.id == data.adminFamilyId } -> {
                    val admin = FamilyRecord(newId("f"), code, "Administration", "active", createdAt = nowIso(), activatedAt = nowIso())
                    // One parent, who sets the parent password on first entry, opens the parents area (and the settings).
                    admin.members += Member("parent-1", Member.PARENT, "Administrateur", Member.parentEmojis.first(), 0)
                    data.families += admin
                    data.adminFamilyId = admin.id
                }
            }
        }
        save()
    }

    fun save() {
        settings.stateFile.absoluteFile.parentFile?.mkdirs()
        val tmp = File(settings.stateFile.absolutePath + ".tmp")
        tmp.writeText(serverJson.encodeToString(ServerData.serializer(), data))
        Files.move(tmp.toPath(), settings.stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The family named by the `x-app-secret` header, which must be active. */
    fun family(ex: HttpExchange, allowInactive: Boolean = false): FamilyRecord {
        val code = ex.requestHeaders.getFirst("x-app-secret")
        val family = data.families.firstOrNull { it.code == code }
            ?: throw ApiError(401, "bad_family_code", "Code famille inconnu.")
        if (!allowInactive && family.status == "pending")
            throw ApiError(403, "family_pending", "Votre famille attend sa validation par l'administrateur.")
        if (!allowInactive && family.status == "disabled")
            throw ApiError(403, "family_disabled", "Cette famille est suspendue.")
        return family
    }

    fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod != "POST") throw ApiError(405, "bad_method", "POST attendu.")
            val function = ex.requestURI.path.removePrefix("/functions/v1/").trimEnd('/')
            val body = serverJson.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${settings.port}")
            val (reply, write) = when (function) {
                "api" -> api.call(ex, body, base)
                "share" -> api.share(body) to false
                "generate-lesson", "generate-variants", "grade-answer", "tag-exercises", "prepare-speech" ->
                    aiCall(function, family(ex), body, base) to true
                else -> throw ApiError(404, "not_found", "Le serveur ne connaît pas cette fonction ($function).")
            }
            if (write) save()
            @Suppress("UNCHECKED_CAST")
            val r = reply as Reply<Any?>
            send(ex, 200, serverJson.encodeToString(r.serializer, r.value))
        } catch (e: ApiError) {
            send(ex, e.status, errorBody(e.message, e.code))
        } catch (e: Exception) {
            // Requests the request classes can't read, and any other fault.
            send(ex, if (e is IllegalArgumentException) 400 else 500, errorBody("Requête refusée : ${e.message}", "bad_request"))
        }
    }

    /** GET of a storage file: bucket `app` from the storage folder, bucket `scans` from the state. */
    fun download(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/storage/v1/object/public/")
        val bytes: ByteArray? = when {
            path.startsWith("app/") -> {
                val root = settings.storageDir.canonicalFile
                File(root, path.removePrefix("app/")).canonicalFile
                    .takeIf { it.isFile && it.path.startsWith(root.path + File.separator) }?.readBytes()
            }
            path.startsWith("scans/") -> {
                // scans/<familyId>/<page path>
                val familyId = path.removePrefix("scans/").substringBefore('/')
                val page = path.removePrefix("scans/$familyId/")
                data.families.firstOrNull { it.id == familyId }?.images?.get(page)
                    ?.let { java.util.Base64.getDecoder().decode(it) }
            }
            else -> null
        }
        if (bytes == null) {
            send(ex, 404, errorBody("Fichier introuvable.", "not_found"))
            return
        }
        val type = when {
            path.endsWith(".json") -> "application/json"
            path.endsWith(".jpg") -> "image/jpeg"
            path.endsWith(".apk") -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorBody(message: String?, code: String) =
        buildJsonObject { put("error", message ?: "Erreur du serveur."); put("code", code) }.toString()

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Runs one language-model stand-in, counting its AI credit. */
    private fun aiCall(function: String, family: FamilyRecord, body: JsonObject, base: String): Reply<*> {
        val credit = family.aiCreditCents
        if (credit != null && credit <= 0)
            throw ApiError(402, "ai_credit", "Le crédit IA de la famille est épuisé.")
        val reply = when (function) {
            "generate-lesson" -> generateLesson(family, body, base)
            "generate-variants" -> generateVariants(family, body)
            "grade-answer" -> gradeAnswer(body)
            "tag-exercises" -> tagExercises(family, body)
            else -> prepareSpeech(family, body)
        }
        val month = currentMonth()
        family.aiSpent[month] = (family.aiSpent[month] ?: 0) + AI_CALL_CENTS
        family.aiCalls[month] = (family.aiCalls[month] ?: 0) + 1
        family.aiCreditCents = family.aiCreditCents?.minus(AI_CALL_CENTS)
        data.settings = data.settings.copy(claudeBalanceCents = data.settings.claudeBalanceCents?.minus(AI_CALL_CENTS))
        return reply
    }
}

/** What one call of a language-model function counts against the family's AI credit. */
const val AI_CALL_CENTS = 1

/** The string field [name] of a raw request body. */
fun JsonObject.text(name: String): String? = this[name]?.jsonPrimitive?.content
