/*
 * Sends a student's open answer to the server for grading and turns the reply into a GradeResult.
 * A success reply becomes verdict flags, feedback, score and an optional report. An error reply
 * may call backend hooks or set the shared AiCredit pause flag, depending on its code, and is then
 * thrown. Every exception lands in the outer catch, so the caller always gets a result and never
 * an error.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.normalize
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Grades an open answer via the "grade-answer" Edge Function.
 * On any failure, falls back to a local comparison with the model answer.
 */
suspend fun gradeOpenAnswer(
    backend: Backend,
    exercise: OpenAnswer,
    answer: String,
    language: String,
): GradeResult {
    return try {
        val req = GradeRequest(
            exercise.question,
            exercise.context,
            exercise.modelAnswer,
            answer,
            language,
        )
        // The config is read on each call. An unconfigured backend throws into the outer catch, so
        // the local fallback is used.
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response = try {
            // trimEnd('/') keeps a configured URL ending in "/" from producing a double slash
            // before "functions".
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/grade-answer") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // The parent and admin tokens are sent only when set.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            // Transport failures are rewrapped so their message ends up in the fallback feedback.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (response.status.isSuccess()) {
            val body = response.body<GradeResponse>()
            var report: TranslationReport? = TranslationReport(
                goodPoints = body.goodPoints,
                issues = body.issues,
                languageNotes = body.languageNotes,
                model = body.modelTranslation,
            )
            // A report with a blank model and no points, issues or notes is dropped, so the result
            // carries null instead.
            if (report!!.model.isBlank() && report.goodPoints.isEmpty() &&
                report.issues.isEmpty() && report.languageNotes.isEmpty()
            ) {
                report = null
            }
            // Any verdict other than "correct" or "partial" leaves both flags false.
            GradeResult(
                correct = body.verdict == "correct",
                partial = body.verdict == "partial",
                feedback = body.feedback,
                correction = body.correction,
                score = body.score,
                report = report,
            )
        } else {
            // A body that can't be parsed as ErrorBodyPublic gives null, so the status-based
            // message below is used.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                // Sets a shared flag that other code can read.
                AiCredit.paused = true
            }
            // Use a status-based message when the body carries no error text.
            val safe = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (grade-answer) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            // The outer catch turns this into the fallback result, keeping the server's message.
            throw BackendException(safe, err?.code)
        }
    } catch (e: Exception) {
        // Compares the two normalized strings, so correct is true only if the answer normalizes to
        // exactly the model answer. Score and report are not set here.
        GradeResult(
            correct = normalize(answer) == normalize(exercise.modelAnswer),
            partial = false,
            feedback = "Correction automatique impossible : ${e.message}" +
                " Compare ta réponse avec la réponse modèle.",
            correction = exercise.modelAnswer,
        )
    }
}
