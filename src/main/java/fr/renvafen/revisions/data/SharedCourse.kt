package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Document partageable d'une matière complète. [kind] identifie le type de document
 *  (« subject » par défaut). */
@Serializable
data class SharedCourse(
    val kind: String = "subject",
    val subject: SharedSubject,
    val units: List<SharedUnit>,
) {
    /**
     * Getter-only counts are recomputed on every access and not serialized.
     */
    val lessonCount: Int get() = units.sumOf { u -> u.themes.sumOf { t -> t.lessons.size } }
    val exerciseCount: Int get() = units.sumOf { u -> u.themes.sumOf { t -> t.lessons.sumOf { l -> l.exercises.size } } }
    /**
     * Sums each photo entry's own size instead of counting entries, so this can differ from the
     * number of photos.
     */
    val photoCount: Int get() = units.sumOf { u -> u.themes.sumOf { t -> t.lessons.sumOf { l -> l.photos.sumOf { it.size } } } }
}
