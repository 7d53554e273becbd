package fr.renvafen.revisions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.KeyedExercise
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.SessionResumeStore
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.VariantMemory
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.ui.screens.LessonPlayerScreen
import fr.renvafen.revisions.ui.screens.LessonTheory
import fr.renvafen.revisions.ui.screens.ResumeChoiceScreen

/**
 * Propose de reprendre une session laissée en cours, ou d'en repartir
 * à neuf (exercices tirés au sort).
 */
@Composable
private fun PlaySession(
    resumeKey: String, maxAgeDays: Int,
    theory: List<TheoryCard>, language: String,
    fresh: () -> List<KeyedExercise>,
    title: String, lessonId: String, examId: String, navigator: Navigator,
    repo: ProgressRepository, sync: SyncRepository,
    onDone: (Int, Int) -> Unit = { _, _ -> }, assignmentId: String? = null,
) {
    val platform = platform()
    val parentMode = LocalParentMode.current
    val store = remember { SessionResumeStore(platform.store, platform.clock) }
    val memory = remember { VariantMemory(platform.store) }
    // Variante tirée en remplacement, par index d'exercice (rapportée
    // avec la note).
    val replacedVariants = remember { mutableMapOf<Int, Int>() }
    // Clé → exercice du catalogue : relie les clés d'une session reprise
    // aux exercices courants.
    val catalogIndex = remember { ReviewPlanner.keyedExercises(Catalog.subjects).associateBy { it.key } }
    val theoryIndex = remember {
        Catalog.allLessons.associate {
            it.lesson.id to LessonTheory(it.lesson.id, it.lesson.title, it.lesson.theory, it.subject.language)
        }
    }
    // In parent mode no saved session is loaded, so resume starts as false and the choice screen
    // is skipped.
    val snapshot = if (parentMode) null else remember {
        store.load(resumeKey, maxAgeDays)
            // Une clé absente du catalogue : session neuve plutôt qu'un
            // crash.
            ?.takeIf { snapshot ->
                if (snapshot.keys.isNotEmpty()) {
                    // Saved keys take the form key~variant, so the variant suffix is dropped
                    // before the catalog lookup.
                    snapshot.keys.all { it.substringBefore('~') in catalogIndex }
                } else {
                    // Sans clé : reprise seulement s'il y a une théorie.
                    theory.isNotEmpty()
                }
            }
    }
    // true = reprendre, false = repartir à neuf, null = choix pas encore fait
    var resume by remember { mutableStateOf<Boolean?>(if (snapshot == null) false else null) }
    if (resume == null) {
        // resume starts as null only when a snapshot was loaded, so the non-null assertion holds
        // here.
        ResumeChoiceScreen(snapshot = snapshot!!, theoryCount = theory.size,
            onStart = { resume = true },
            onRestart = { store.clear(resumeKey); resume = false },
            onBack = navigator::back)
        return
    }
    val resumed = if (resume == true) snapshot else null
    // Recalculée au choix : clés reprises, sinon nouveaux exercices avec
    // une variante tirée au sort.
    val keyedExercises = remember(resume) {
        resumed?.keys
            ?.map { key ->
                val entry = catalogIndex.getValue(key.substringBefore('~'))
                // A key without '~' or with a non-numeric suffix falls back to variant 0.
                val variant = key.substringAfter('~', "0").toIntOrNull() ?: 0
                entry.withVariant(variant)
            }
            ?: fresh().map { it.randomVariant(memory.last(it.key)) }
    }
    val exercises = keyedExercises.map { it.exercise }
    // Langue du premier exercice, sinon celle de la session.
    val language = keyedExercises.firstOrNull()?.language ?: language
    val exerciseLanguages = keyedExercises.map { it.language }
    val keys = keyedExercises.map { "${it.key}~${it.variant}" }
    // Replacement is only offered in parent mode. The key is leverId#lessonId, and a non-numeric
    // lessonId throws.
    val onReplace: (suspend (Int) -> Exercise)? = if (!parentMode) null else remember(keyedExercises, sync, replacedVariants) {
        { index ->
            val lessonId = keyedExercises[index].key.substringAfter('#').toIntOrNull()
                ?: error("Exercice introuvable.")
            val leverId = keyedExercises[index].key.substringBefore('#')
            val replacement = sync.newVariant(leverId, lessonId)
            // Stored so that a later variant note targets the replacement, not the variant first
            // drawn.
            replacedVariants[index] = replacement.variant
            replacement.exercise
        }
    }
    LessonPlayerScreen(theory, exercises, language, exerciseLanguages,
        score = { score, maxScore, duration, results, answers, effectiveSeconds, hintsUsed ->
            // En mode parent : rien n'est mémorisé ni enregistré.
            if (!parentMode) memory.recordAll(keyedExercises, results)
            val sessionFailures = buildList {
                for (index in keyedExercises.indices) {
                    // A null result counts as a failure. Indexes beyond the end of results are
                    // skipped rather than counted.
                    val failed = results.size > index && results[index]?.correct != true
                    if (!failed) continue
                    val exercise = keyedExercises[index].exercise
                    val leverId = keyedExercises[index].key.substringBefore('#')
                    add(SessionFailure(exercise, answers.getOrNull(index), leverId).withChapter(Catalog.lessonsFor(leverId).firstOrNull()?.chapter))
                }
            }
            if (parentMode) {
                // Parent mode returns 0, saves no record and never calls onDone.
                0
            } else {
                val recorded = repo.record(SessionRecord(
                    id = repo.newId(), date = repo.today(), title = title,
                    lessonId = lessonId, examId = examId, score = score, maxScore = maxScore,
                    failures = sessionFailures, durationSeconds = duration,
                    effectiveSeconds = effectiveSeconds, hintsUsed = hintsUsed,
                    detailLevel = repo.detailLevel(assignmentId)))
                onDone(score, maxScore)
                recorded
            }
        },
        onBack = navigator::back,
        resumed,
        exerciseKeys = keys,
        onSessionChanged = if (parentMode) { _ -> } else { snapshot ->
            if (snapshot == null) store.clear(resumeKey) else store.save(resumeKey, snapshot)
        },
        onVariantNote = { exerciseIndex, note ->
            val key = keyedExercises[exerciseIndex].key
            val leverId = key.substringBefore('#')
            key.substringAfter('#').toIntOrNull()?.let { lessonId ->
                val variant = replacedVariants[exerciseIndex] ?: keyedExercises[exerciseIndex].variant
                // Variant 0 is the base exercise, so the whole exercise is flagged. A positive
                // variant is removed on its own.
                if (variant > 0) sync.removeVariantAsync(leverId, lessonId, variant, note)
                else sync.flagExerciseAsync(leverId, lessonId, note)
            }
        },
        theoryFor = remember(keyedExercises, theoryIndex) {
            { exerciseIndex ->
                keyedExercises.getOrNull(exerciseIndex)?.key
                    ?.let { theoryIndex[it.substringBefore('#')] }
            }
        },
        reportReplacement = onReplace,
        lessonId,
        pagesFor = remember(lessonId, keyedExercises) {
            { exerciseIndex ->
                val lessonIds = if (exerciseIndex == null) listOfNotNull(lessonId)
                    else listOf(keyedExercises[exerciseIndex].key.substringBefore('#'))
                // A null index means the whole session, using the session lessonId. Otherwise only
                // the lesson of that exercise is used.
                Catalog.scansForLessons(lessonIds).flatMap { it.pages }
            }
        })
}
