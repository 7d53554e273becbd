/*
 * Builds a lesson-generation request from page images, the subject catalog and an optional
 * existing lesson, and posts it to the server's generate-lesson function. Failures are turned into
 * BackendException, and some error codes also notify the backend or pause AI use through the
 * shared AiCredit flag. The extension functions then turn the returned GeneratedLesson into theory
 * cards and typed exercises. Exercises that fail their type's checks are dropped.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Example
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.model.summary
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64

/** Appel à la fonction serveur `generate-lesson`. */
class LessonGenerator(private val backend: Backend) {

    /**
     * Returns the generated lesson with the server's scan id, or throws BackendException on
     * configuration, network, HTTP or empty-result failure.
     */
    suspend fun generate(
        pages: List<ByteArray>,
        subjects: List<Subject>,
        existing: Lesson? = null,
        /** true = envoie le mode « reading » au serveur. */
        reading: Boolean = false,
    ): GenerationResult {
        // The catalog nests subjects, units and themes, but sends lessons only by title; each
        // page's bytes are sent as Base64 text.
        val body = GenerateRequest(
            images = pages.map { Base64.encode(it) },
            catalog = subjects.map { s ->
                CatalogSubjectDto(s.id, s.name, s.units.map { u ->
                    CatalogUnitDto(u.id, u.number, u.title, u.themes.map { t ->
                        CatalogThemeDto(t.id, t.name, t.lessons.map { it.title })
                    })
                })
            },
            existingLesson = existing?.let {
                // An existing lesson is sent with its full theory but only a summary of each
                // exercise.
                ExistingLessonDto(
                    it.id,
                    it.title,
                    it.theory,
                    it.exercises.map(Exercise::summary)
                )
            },
            mode = if (reading) "reading" else null,
        )
        val config = backend.configProvider()
        // Checked before any network call, so an unconfigured server never produces a request.
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val network = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/generate-lesson") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // The parent and admin tokens are each added only when the backend holds one.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }
        } catch (e: Exception) {
            // Any exception raised while sending, whatever its kind, is rethrown as a
            // BackendException with a message built from it and the server URL.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!network.status.isSuccess()) {
            // An error body that cannot be parsed becomes null, so the message falls back to the
            // one chosen by HTTP status.
            val errorPublic = try { network.body<ErrorBodyPublic>() } catch (_: Throwable) { null }
            val code = network.status.value
            if (errorPublic?.code == "bad_family_code") backend.onBadFamilyCode()
            // Famille inactive : le code est transmis au backend.
            if (errorPublic?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(errorPublic!!.code!!)
            }
            // Crédit IA épuisé côté serveur : l'IA est mise en pause.
            if (errorPublic?.code == "ai_credit") {
                // This flag is shared state outside the call, so it stays set after this request
                // fails.
                AiCredit.paused = true
            }
            // Message du serveur s'il existe, sinon un message selon le statut HTTP.
            val note = errorPublic?.error
                ?: when (code) {
                    // A server message always wins; without one, a 503 gives the "ne répond pas
                    // (503)" text and a 418 gives "Erreur du serveur (418)".
                    401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    404 -> "Le serveur ne connaît pas cette fonction (generate-lesson) : elle n'est peut-être pas déployée."
                    else -> if (code >= 500)
                        "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else "Erreur du serveur ($code)."
                }
            // The server's error code, when present, travels with the exception so callers can
            // branch on it.
            throw BackendException(note, errorPublic?.code)
        }
        val response = network.body<GenerateResponse>()
        val lesson = response.lesson
            ?: throw BackendException(response.error ?: "La génération a échoué.")
        return GenerationResult(lesson, response.scanId)
    }
}

/** Converts a generated lesson into typed runtime objects (theory + exercises). Invalid exercises are dropped. */
fun GeneratedLesson.theoryCards(): List<TheoryCard> = theory.map { t ->
    TheoryCard(
        title = t.title,
        body = t.body,
        examples = t.examples.map { Example(it.text, it.translation) },
        speech = t.speech,
    )
}

/**
 * Keeps the order of the valid exercises; an exercise is dropped when its type is unknown or its
 * fields fail that type's checks.
 */
fun GeneratedLesson.toExercises(): List<Exercise> = exercises.mapNotNull { it.toExercise() }

/** Case-insensitive match on the enum name; unknown values fall back to VOCABULARY. */
fun parseSkill(value: String): Skill =
    Skill.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Skill.VOCABULARY

private fun GenExercise.toExercise(): Exercise? {
    // Blank optional strings become null so the defaults below apply, and difficulty is clamped,
    // so 0 becomes 1 and 5 becomes 3.
    val sk = parseSkill(skill)
    val aud = audio?.takeIf { it.isNotBlank() }
    val expl = explanation?.takeIf { it.isNotBlank() }
    val instr = instruction.takeIf { it.isNotBlank() }
    val ctx = context?.takeIf { it.isNotBlank() }
    val diff = difficulty.coerceIn(1, 3)
    return when (type) {
        "mcq" -> when {
            // Needs at least two options and an answer index that points inside them.
            options.size < 2 || answerIndex !in options.indices -> null
            else -> MultipleChoice(instr ?: "Choisis la bonne réponse", question, options, answerIndex, aud, expl, ctx, sk, diff)
        }
        "fill_blank" -> when {
            // Needs the ___ placeholder; if no option matches the answer ignoring case, the answer
            // is appended, so options ["le","la"] with answer "les" become ["le","la","les"].
            !question.contains("___") || answerText.isBlank() -> null
            else -> FillBlank(
                question,
                options.takeIf { it.any { o -> o.equals(answerText, true) } } ?: (options + answerText),
                answerText, expl, instr ?: "Complète la phrase", ctx, sk, diff,
            )
        }
        "type_answer" -> when {
            acceptedAnswers.isEmpty() || question.isBlank() -> null
            else -> TypeAnswer(instr ?: "Écris la réponse", question, acceptedAnswers, expl, ctx, sk, diff)
        }
        "open_answer" -> when {
            question.isBlank() || answerText.isBlank() -> null
            else -> OpenAnswer(instr ?: "Écris ta réponse", question, answerText, expl, ctx, sk, diff)
        }
        "word_order" -> when {
            // Needs words plus either audio or a question to show; a blank question is passed on
            // as null.
            words.isEmpty() || (aud == null && question.isBlank()) -> null
            else -> WordOrder(instr ?: "Remets les mots dans l'ordre", question.ifBlank { null }, words, distractors, aud, sk, diff)
        }
        "true_false" -> when {
            question.isBlank() -> null
            else -> TrueFalse(question, isTrue, aud, expl, ctx, sk, diff)
        }
        "match_pairs" -> when {
            // Fewer than two pairs would leave nothing to match, so such exercises are dropped.
            pairs.size < 2 -> null
            else -> MatchPairs(pairs.map { it.left to it.right }, instr ?: "Associe les paires", sk, diff)
        }
        else -> null // unknown type → drop, never crash
    }
}
