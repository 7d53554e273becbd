package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Un sujet partagé : ses unités, leçons et exercices, avec leurs photos.
 */
@Serializable
data class SharedPackage(

    val kind: String = "subject",

    val origin: SharedOrigin = SharedOrigin(),

    val courses: List<SharedCourse> = emptyList(),

    // Sans `courses`, le paquet se réduit à `subject` et ses `units`.
    val subject: SharedSubject? = null,
    val units: List<SharedUnit> = emptyList(),
) {
    /** Le livre, ou son unique sujet — marche pareil dans les deux cas. */
    val allCourses: List<SharedCourse>
        get() = courses.ifEmpty { listOfNotNull(subject?.let { SharedCourse(kind, it, units) }) }

    /**
     * Counts sum over allCourses, so they cover both forms. When courses is non-empty, subject and
     * units are ignored. With neither present, every count is 0.
     */
    val lessonCount get() = allCourses.sumOf { it.lessonCount }
    val exerciseCount get() = allCourses.sumOf { it.exerciseCount }
    val photoCount get() = allCourses.sumOf { it.photoCount }
}
