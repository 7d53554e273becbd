// Stand-in server (see StubServer.kt): plain stand-ins for the functions a language model answered. Each builds its
// answer from the request and the family's state, in the shapes the app decodes.
package fr.renvafen.revisions.server

import fr.renvafen.revisions.data.GenExercise
import fr.renvafen.revisions.data.GenSubject
import fr.renvafen.revisions.data.GenTheme
import fr.renvafen.revisions.data.GenTheory
import fr.renvafen.revisions.data.GenUnit
import fr.renvafen.revisions.data.GenerateRequest
import fr.renvafen.revisions.data.GenerateResponse
import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.data.GradeRequest
import fr.renvafen.revisions.data.GradeResponse
import fr.renvafen.revisions.data.OkResponse
import fr.renvafen.revisions.data.ScanPage
import fr.renvafen.revisions.data.ScanRecord
import fr.renvafen.revisions.data.SpeechRequest
import fr.renvafen.revisions.data.SpeechResponse
import fr.renvafen.revisions.data.VariantRequest
import fr.renvafen.revisions.data.VariantResponse
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.SpeechPart
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.model.normalize
import fr.renvafen.revisions.model.summary
import fr.renvafen.revisions.model.variantRounds
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64

/** `generate-lesson`: keeps the pages as a scan and answers a lesson placed in the catalog it was sent. */
fun generateLesson(f: FamilyRecord, body: JsonObject, base: String): Reply<*> {
    val req = serverJson.decodeFromJsonElement(GenerateRequest.serializer(), body)
    val sizes = req.images.map { Base64.getDecoder().decode(it).size }
    val pages = req.images.map { image ->
        val path = "scans/${f.nextPage++}.jpg"
        f.images[path] = image
        ScanPage(path, pageUrl(f, path, base))
    }
    val scan = ScanRecord(newId("scan"), createdAt = nowIso(), pages = pages)
    f.scans += scan
    // The lesson goes where the extended lesson is, else in the first theme of the catalog, else in a new subject.
    val existing = req.existingLesson
    val place = req.catalog.flatMap { s -> s.units.flatMap { u -> u.themes.map { t -> Triple(s, u, t) } } }
        .let { all -> all.firstOrNull { existing != null && existing.title in it.third.lessons } ?: all.firstOrNull() }
    val title = existing?.title ?: "Leçon du ${LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}"
    val theory = if (existing != null) emptyList() else sizes.mapIndexed { i, size ->
        GenTheory("Page ${i + 1}", "Photo de la page ${i + 1} de la leçon « $title » (${(size + 1023) / 1024} Ko).")
    }
    // Exercises from the theory the request carries (the lesson being extended); else one about the pages sent.
    val exercises = existing?.theory.orEmpty().flatMap { cardExercises(it, 3) }.map { it.toGen() }
        .ifEmpty { listOf(GenExercise("true_false", "GRAMMAR", question = "La leçon « $title » compte ${sizes.size} page(s).", isTrue = true)) }
    val lesson = GeneratedLesson(
        subject = place?.first?.let { GenSubject(it.id, it.name) } ?: GenSubject(name = "Nouvelle matière"),
        unit = place?.second?.let { GenUnit(it.id, it.number, it.title) } ?: GenUnit(),
        theme = place?.third?.let { GenTheme(it.id, it.name) } ?: GenTheme(name = "Nouveau thème"),
        lessonTitle = title,
        theory = theory,
        exercises = exercises,
    )
    return Reply(GenerateResponse(lesson, scan.id), GenerateResponse.serializer())
}

/** `generate-variants`: variants (options in another order), a replacement, or new exercises for theory cards. */
fun generateVariants(f: FamilyRecord, body: JsonObject): Reply<*> {
    val req = serverJson.decodeFromJsonElement(VariantRequest.serializer(), body)
    val rec = f.lesson(req.lessonId)
    val l = rec.lesson
    val variantIndex = req.variantIndex
    val replaceIndex = req.replaceIndex
    val cards = req.addForCards
    when {
        variantIndex != null -> {
            val base = l.exercises.getOrNull(variantIndex) ?: throw ApiError(404, "not_found", "Exercice introuvable.")
            val key = variantIndex.toString()
            val list = l.variants[key].orEmpty()
            val v = variantOf(base, list.size + 1)
            rec.lesson = l.copy(variants = l.variants + (key to list + serverJson.encodeToJsonElement(Exercise.serializer(), v)))
            return Reply(VariantResponse(true, v, list.size + 1), VariantResponse.serializer())
        }
        replaceIndex != null -> {
            val base = l.exercises.getOrNull(replaceIndex) ?: throw ApiError(404, "not_found", "Exercice introuvable.")
            // A new exercise from the theory card of this one, else the same in another order.
            val card = l.theory.getOrNull(l.exerciseCards.getOrNull(replaceIndex) ?: 0)
            val fresh = card?.let { cardExercises(it, Int.MAX_VALUE) }.orEmpty().firstOrNull { it !in l.exercises }
                ?: variantOf(base, 1)
            rec.lesson = l.copy(
                exercises = l.exercises.toMutableList().also { it[replaceIndex] = fresh },
                // The old exercise's variants go with it.
                variants = l.variants - replaceIndex.toString(),
                flagged = l.flagged - replaceIndex,
                flagNotes = l.flagNotes - replaceIndex.toString(),
            )
        }
        cards != null -> {
            var lesson = if (l.exerciseCards.size != l.exercises.size) l.copy(exerciseCards = tags(l)) else l
            cards.forEach { c ->
                val card = lesson.theory.getOrNull(c) ?: return@forEach
                val added = cardExercises(card, req.count ?: 3).filter { it !in lesson.exercises }
                lesson = lesson.copy(exercises = lesson.exercises + added, exerciseCards = lesson.exerciseCards + added.map { c })
            }
            rec.lesson = lesson
        }
        else -> {
            // Tops every exercise up to 2 rounds of variants, or one more round when asked.
            val target = if (req.force) l.variantRounds() + 1 else 2
            val variants = l.variants.toMutableMap()
            l.exercises.forEachIndexed { i, e ->
                val list = variants[i.toString()].orEmpty().toMutableList()
                while (list.size < target) list += serverJson.encodeToJsonElement(Exercise.serializer(), variantOf(e, list.size + 1))
                variants[i.toString()] = list
            }
            rec.lesson = l.copy(variants = variants)
        }
    }
    return Reply(OkResponse(true), OkResponse.serializer())
}

/** `grade-answer`: compares the answer with the model answer, word by word. */
fun gradeAnswer(body: JsonObject): Reply<*> {
    val req = serverJson.decodeFromJsonElement(GradeRequest.serializer(), body)
    val answer = normalize(req.answer)
    val model = normalize(req.modelAnswer)
    val expected = model.split(' ').filter { it.isNotBlank() }.distinct()
    val given = answer.split(' ').toSet()
    val found = expected.filter { it in given }
    val missing = expected - found.toSet()
    val score = if (answer == model) 100 else if (expected.isEmpty()) 0 else found.size * 100 / expected.size
    val verdict = when {
        answer == model -> "correct"
        score >= 50 -> "partial"
        else -> "incorrect"
    }
    val feedback = when (verdict) {
        "correct" -> "Bravo, c'est la réponse attendue."
        "partial" -> "C'est en partie juste : compare avec la réponse modèle."
        else -> "Ce n'est pas la réponse attendue."
    }
    return Reply(
        GradeResponse(
            verdict, feedback, req.modelAnswer, score,
            goodPoints = if (found.isEmpty() || verdict == "correct") emptyList() else listOf("Mots justes : ${found.joinToString(", ")}"),
            issues = if (missing.isEmpty()) emptyList() else listOf("Il manque : ${missing.joinToString(", ")}"),
        ),
        GradeResponse.serializer(),
    )
}

/** `tag-exercises`: gives each exercise the theory card that shares the most words with it. */
fun tagExercises(f: FamilyRecord, body: JsonObject): Reply<*> {
    val rec = f.lesson(serverJson.decodeFromJsonElement(SpeechRequest.serializer(), body).lessonId)
    rec.lesson = rec.lesson.copy(exerciseCards = tags(rec.lesson))
    return Reply(OkResponse(true), OkResponse.serializer())
}

/** `prepare-speech`: splits each theory card into parts to read, French text and examples in the subject's language. */
fun prepareSpeech(f: FamilyRecord, body: JsonObject): Reply<*> {
    val rec = f.lesson(serverJson.decodeFromJsonElement(SpeechRequest.serializer(), body).lessonId)
    val lang = f.languageOf(rec.lesson.id).substringBefore('-').lowercase()
    val theory = rec.lesson.theory.map { c ->
        c.copy(speech = listOf(c.title, c.body).filter { it.isNotBlank() }.map { SpeechPart(it, "fr") } +
            c.examples.flatMap { e -> listOfNotNull(SpeechPart(e.text, lang), e.translation.takeIf { it.isNotBlank() }?.let { SpeechPart(it, "fr") }) })
    }
    rec.lesson = rec.lesson.copy(theory = theory)
    return Reply(SpeechResponse(theory), SpeechResponse.serializer())
}

private fun words(text: String) = Regex("\\p{L}{3,}|\\d+").findAll(normalize(text)).map { it.value }.toSet()

private fun tags(l: Lesson): List<Int> {
    val cards = l.theory.map { c -> words(c.title + " " + c.body + " " + c.examples.joinToString(" ") { it.text + " " + it.translation }) }
    return l.exercises.map { e -> val w = words(e.summary()); cards.indices.maxByOrNull { (cards[it] intersect w).size } ?: 0 }
}

/** Exercises built from a theory card: its examples to translate, then its sentences with their longest word blanked. */
private fun cardExercises(card: TheoryCard, count: Int): List<Exercise> {
    val word = Regex("\\p{L}{4,}")
    val allWords = word.findAll(card.body).map { it.value }.distinct().toList()
    val out = mutableListOf<Exercise>()
    card.examples.filter { it.translation.isNotBlank() }.forEach { out += TypeAnswer("Traduis", it.text, listOf(it.translation)) }
    card.body.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.split(' ').size >= 4 }.forEach { s ->
        val m = word.findAll(s).maxByOrNull { it.value.length } ?: return@forEach
        val others = allWords.filter { !it.equals(m.value, ignoreCase = true) }.take(2)
        out += FillBlank(s.replaceRange(m.range, "___"), (others + m.value).sorted(), m.value)
    }
    return out.take(count)
}

/** The same exercise with its options turned [n] places (for a multiple choice, the answer follows). */
private fun variantOf(e: Exercise, n: Int): Exercise = when (e) {
    is MultipleChoice -> e.options.indices.toList().rotated(n).let { order ->
        e.copy(options = order.map { e.options[it] }, answer = order.indexOf(e.answer))
    }
    is FillBlank -> e.copy(options = e.options.rotated(n))
    is MatchPairs -> e.copy(pairs = e.pairs.rotated(n))
    is TypeAnswer -> e.copy(answers = e.answers.rotated(n))
    is WordOrder -> e.copy(distractors = e.distractors.rotated(n))
    else -> e
}

/** Turned by 1 to size-1 places, never back to the same order. */
private fun <T> List<T>.rotated(n: Int): List<T> =
    if (size < 2) this else List(size) { this[(it + (n - 1) % (size - 1) + 1) % size] }

private fun Exercise.toGen(): GenExercise = when (this) {
    is FillBlank -> GenExercise("fill_blank", skill.name, instruction, sentence, options, answerText = answer, difficulty = difficulty)
    is TypeAnswer -> GenExercise("type_answer", skill.name, instruction, prompt, acceptedAnswers = answers, difficulty = difficulty)
    else -> error("no such card exercise")
}
