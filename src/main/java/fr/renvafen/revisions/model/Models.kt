package fr.renvafen.revisions.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Lenient parser for variant exercises (ignores unknown keys). */
internal val variantJson = Json { ignoreUnknownKeys = true }

/** Alternative exercises for the exercise at [index], skipping those that fail to decode (empty if none). */
fun Lesson.alternativesFor(index: Int): List<Exercise> =
    variants[index.toString()].orEmpty().mapNotNull {
        // A variant that fails to decode becomes null and is dropped, so one bad entry never fails
        // the whole list.
        runCatching { variantJson.decodeFromJsonElement(Exercise.serializer(), it) }.getOrNull()
    }

/** Number of variant rounds available: the fewest variants of any exercise (0 if there are no exercises). */
fun Lesson.variantRounds(): Int =
    when {
        // minOf throws on an empty range, so an empty lesson must return 0 first.
        exercises.isEmpty() -> 0
        else -> exercises.indices.minOf { variants[it.toString()]?.size ?: 0 }
    }

/**
 * Number of exercises the reviser will actually do, i.e. those neither flagged nor removed.
 */
val Lesson.activeExerciseCount: Int
    get() = exercises.indices.count { it !in flagged && it !in removed }
