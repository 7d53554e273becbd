package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.platform.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.random.Random

/** Arbre du programme {matière → chapitres → thèmes → leçons} + score de chaque scan. */
object Catalog {
    /**
     * Changing a key leaves data saved under the old key unread.
     */
    private const val KEY = "content_v1"
    private val serializer = ListSerializer(Subject.serializer())
    /**
     * Stored JSON with fields these models no longer declare still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var store: KeyValueStore? = null
    private const val EXAMS_KEY = "exams_v1"
    private val examsSerializer = ListSerializer(Exam.serializer())
    private const val SETTINGS_KEY = "family_settings_v1"
    private const val ASSIGNMENTS_KEY = "assignments_v1"
    private val assignmentsSerializer = ListSerializer(Assignment.serializer())

    /**
     * Demo content is shown until init loads a cached tree.
     */
    var allSubjects by mutableStateOf<List<Subject>>(SampleData.subjects); private set
    var allExams by mutableStateOf<List<Exam>>(emptyList()); private set

    /** Interrupteurs du foyer. Modifiés seulement via `replaceFamilySettings`. */
    var familySettings by mutableStateOf(FamilySettings()); private set

    /** Devoirs fixés par les parents. */
    var assignments by mutableStateOf<List<Assignment>>(emptyList()); private set

    /** Devoirs non faits de [childId], triés par échéance (sans échéance en dernier). */
    fun pendingAssignments(childId: String) =
        assignments.filter { it.childId == childId && !it.isDone }
            .sortedBy { it.dueDay ?: Long.MAX_VALUE }

    /** Remplace les réglages du foyer et les persiste localement. */
    fun replaceFamilySettings(value: FamilySettings) {
        familySettings = value
        store?.putString(SETTINGS_KEY, json.encodeToString(FamilySettings.serializer(), value))
    }

    /** Remplace la liste des devoirs et la persiste localement. */
    fun replaceAssignments(list: List<Assignment>) {
        assignments = list
        store?.putString(ASSIGNMENTS_KEY, json.encodeToString(assignmentsSerializer, list))
    }

    /** **Tous** les scans (toutes matières, tous enfants). */
    var scans by mutableStateOf<List<ScanRecord>>(emptyList()); private set

    /** Partages connus du compte. */
    var shares by mutableStateOf<List<ShareInfo>>(emptyList())

    /** Vue courante : null = foyer entier. */
    var viewChildId by mutableStateOf<String?>(null)

    /** Années scolaires. */
    var years by mutableStateOf<List<SchoolYear>>(emptyList()); private set
    private const val YEARS_KEY = "years_v1"
    private val yearsSerializer = ListSerializer(SchoolYear.serializer())

    /** Année regardée. null = repli calculé par `activeYearId`. */
    var viewYearId by mutableStateOf<String?>(null)

    /**
     * L'année en cours d'un enfant : la plus récente de ses années non archivées,
     * sinon la plus récente de ses années.
     * null = aucune année.
     */
    fun currentYearId(childId: String): String? {
        val mine = years.filter { it.includes(childId) }
        // Archived years count only when the child has no other year. Among the candidates, the
        // highest position wins.
        return (mine.filter { !it.archived }.ifEmpty { mine }).maxByOrNull { it.position }?.id
    }

    /** L'année regardée, avec repli sur la courante quand aucune n'est fixée. */
    val activeYearId: String?
        get() {
            val chosen = viewYearId
            // A chosen year that no longer exists is ignored, so the fallback applies.
            if (chosen != null && years.any { it.id == chosen }) return chosen
            // With no child viewed, the year with the highest position overall is used.
            val cid = viewChildId ?: return years.maxByOrNull { it.position }?.id
            return currentYearId(cid)
        }

    val activeYear: SchoolYear? get() = years.firstOrNull { it.id == activeYearId }

    /** Cours de l'année. Sans année, tout passe. */
    val yearSubjects: List<Subject>
        get() {
            // Before any year exists, year ids on subjects are not checked.
            if (years.isEmpty()) return allSubjects
            // A child with no year sees only subjects that have no year.
            val y = activeYearId ?: return allSubjects.filter { it.yearId.isBlank() }
            return allSubjects.filter { it.yearId.isBlank() || it.yearId == y }
        }

    /** Les cours visibles : ceux de l'année regardée, suivis par l'enfant regardé. */
    val subjects: List<Subject>
        get() {
            val cid = viewChildId
            val inYear = yearSubjects
            if (cid == null) return inYear
            return inYear.filter { followedBy(it, cid) }
        }

    fun followedBy(subject: Subject, child: String): Boolean {
        // Sans étiquette, ou étiqueté pour cet enfant : suivi.
        if (subject.childIds.isEmpty() || child in subject.childIds) return true
        val yearKids = years.firstOrNull { it.id == subject.yearId }?.childIds ?: return false
        // A subject tagged only for children outside its year's roster counts as followed by
        // everyone. If the subject's year is unknown, only an empty tag list or a matching tag
        // makes it followed.
        return subject.childIds.none { it in yearKids }
    }

    /** Contrôles de l'enfant regardé, ou du foyer si aucun ne regarde. */
    val exams: List<Exam>
        get() {
            // This set holds ids of subjects visible in the active year; exams on other subjects
            // are dropped.
            val years = yearSubjects.map { it.id }.toSet()
            val scoped = allExams.filter { it.subjectId in years }
            val cid = viewChildId ?: return scoped
            // Exams without child ids are shared by every child; exams tagged for other children
            // are hidden.
            return scoped.filter { cid in it.childIds || it.childIds.isEmpty() }
                .map {   // score rendu À CET enfant, pas celui d'un autre.
                    val own = it.grades[cid]
                    // The score shown is this child's own grade; without one, both values become
                    // null.
                    it.copy(score = own?.score, maxScore = own?.maxScore)
                }
        }

    /** Charge le cache local si présent (sinon le contenu de démo reste affiché). */
    fun init(store: KeyValueStore) {
        // The store is set first so later replace calls persist. Before init, changes stay in
        // memory only.
        this.store = store
        store.getString(KEY)?.let { cached ->
            runCatching { json.decodeFromString(serializer, cached) }.getOrNull()?.let { allSubjects = it }
        }
        store.getString(EXAMS_KEY)?.let { cached ->
            runCatching { json.decodeFromString(examsSerializer, cached) }.getOrNull()?.let { allExams = it }
        }
        store.getString(SETTINGS_KEY)?.let { cached ->
            runCatching { json.decodeFromString(FamilySettings.serializer(), cached) }
                .getOrNull()?.let { familySettings = it }
        }
        store.getString(ASSIGNMENTS_KEY)?.let { cached ->
            runCatching { json.decodeFromString(assignmentsSerializer, cached) }
                .getOrNull()?.let { assignments = it }
        }
        store.getString(YEARS_KEY)?.let { cached ->
            runCatching { json.decodeFromString(yearsSerializer, cached) }.getOrNull()?.let { years = it }
        }
    }

    /** Remplace le catalogue par les données synchronisées (persiste en local). */
    fun replaceAll(
        tree: List<Subject>, remoteScans: List<ScanRecord>, remoteExams: List<Exam>, remoteYears: List<SchoolYear>,
    ) {
        // Years are sorted by position before being stored, so the cached list keeps that order.
        years = remoteYears.sortedBy { it.position }
        store?.putString(YEARS_KEY, json.encodeToString(yearsSerializer, years))
        allSubjects = tree
        scans = remoteScans
        allExams = remoteExams
        // Scans are kept in memory only and are not cached.
        store?.putString(KEY, json.encodeToString(serializer, tree))
        store?.putString(EXAMS_KEY, json.encodeToString(examsSerializer, remoteExams))
    }

    /** Scans portant sur les leçons données (toutes matières/enfants). */
    fun scansForLessons(lessonIds: Collection<String>): List<ScanRecord> =
        scans.filter { it.lessonId in lessonIds }

    /** Ids des leçons du contenu de démo. */
    private val sampleLessonIds: Set<String> =
        SampleData.subjects.flatMap { s ->
            s.units.flatMap { u -> u.themes.flatMap { t -> t.lessons.map { it.id } } }
        }.toSet()

    /**
     * newId turns the random Long into an unsigned value, so the base-36 part never has a minus
     * sign.
     */
    fun newExamId(): String = newId("e")

    fun newYearId(): String = newId("y")

    fun newAssignmentId(): String = newId("a")

    /** Identifiant aléatoire : préfixe, tiret, puis un nombre en base 36. */
    private fun newId(prefix: String): String = prefix + "-" + Random.nextLong().toULong().toString(36)

    /** Élague les thèmes sans leçon, puis les chapitres sans thème et les matières sans chapitre. */
    private fun prune(tree: List<Subject>): List<Subject> =
        tree.map { s ->
            s.copy(units = s.units.map { u ->
                u.copy(themes = u.themes.filter { it.lessons.isNotEmpty() })
            }.filter { it.themes.isNotEmpty() })
        }.filter { it.units.isNotEmpty() }

    /** Contenu propre à l'utilisateur : l'arbre sans les leçons de démo, élagué. */
    fun localUserContent(): List<Subject> =
        prune(allSubjects.map { s ->
            s.copy(units = s.units.map { u ->
                u.copy(themes = u.themes.map { t ->
                    t.copy(lessons = t.lessons.filter { it.id !in sampleLessonIds })
                })
            })
        })

    /**
     * These lookups throw NoSuchElementException when the id is not in the tree.
     */
    fun subject(id: String): Subject = allSubjects.first { it.id == id }
    fun unit(id: String): Pair<Subject, CourseUnit> =
        allSubjects.firstNotNullOf { s -> s.units.firstOrNull { it.id == id }?.let { s to it } }
    fun theme(id: String): Triple<Subject, CourseUnit, CourseTheme> =
        allSubjects.firstNotNullOf { s ->
            s.units.firstNotNullOfOrNull { u ->
                u.themes.firstOrNull { it.id == id }?.let { Triple(s, u, it) }
            }
        }

    fun lesson(id: String): LessonRef =
        allSubjects.firstNotNullOf { s ->
            s.units.firstNotNullOfOrNull { u ->
                u.themes.firstNotNullOfOrNull { t ->
                    val idx = t.lessons.indexOfFirst { it.id == id }
                    // idx is the lesson's position within its theme.
                    if (idx < 0) null else LessonRef(s, u, t, t.lessons[idx], idx)
                }
            }
        }

    /** Change les enfants d'un cours : renvoie l'arbre modifié et les thèmes du cours. */
    fun withSubjectChildren(subjectId: String, childIds: List<String>): Pair<List<Subject>, Set<String>> {
        // If the subject id is missing, the first call below throws.
        val updated = allSubjects.map { s -> if (s.id == subjectId) s.copy(childIds = childIds) else s }
        val subject = updated.first { it.id == subjectId }
        return updated to subject.units.flatMap { u -> u.themes.map { it.id } }.toSet()
    }

    /** Déplace un cours dans une autre année. */
    fun withSubjectYear(subjectId: String, yearId: String): Pair<List<Subject>, Set<String>> {
        // On retire aussi l'individualisation du cours.
        val updated = allSubjects.map { s ->
            if (s.id == subjectId) s.copy(yearId = yearId, childIds = emptyList()) else s
        }
        val subject = updated.first { it.id == subjectId }
        return updated to subject.units.flatMap { u -> u.themes.map { it.id } }.toSet()
    }

    /** Toutes les leçons visibles, dans l'ordre du parcours. */
    val allLessons: List<LessonRef>
        get() = subjects.flatMap { s ->
            s.units.flatMap { u ->
                u.themes.flatMap { t ->
                    t.lessons.mapIndexed { idx, l -> LessonRef(s, u, t, l, idx) }
                }
            }
        }

    /** Palette assignée en rotation aux nouveaux éléments. */
    private val palette = listOf(
        0xFF58CC02L to 0xFF58A700L,
        0xFF1CB0F6L to 0xFF1899D6L,
        0xFFFF9600L to 0xFFCD7900L,
        0xFFCE82FFL to 0xFFA568CCL,
        0xFFFF4B4BL to 0xFFEA2B2BL,
        0xFF2B70C9L to 0xFF1F5BA8L,
    )

    /**
     * Place une leçon dans l'arbre, en créant au besoin matière, chapitre et thème ;
     * si `appendToLessonId` est fixé, la théorie et les exercices s'ajoutent à cette leçon.
     */
    fun withLesson(
        p: Placement, skill: Skill, theory: List<TheoryCard>, exercises: List<Exercise>,
    ): TreeChange {
        var tree = allSubjects
        val subjectId = p.subjectId ?: newId("s").also { id ->
            val (color, darkColor) = palette[tree.size % palette.size]
            tree = tree + Subject(
                id, p.newSubjectName, p.newSubjectEmoji, color, darkColor, p.newSubjectLanguage,
                emptyList(), p.newSubjectUnitLabel, p.newSubjectChildIds, activeYearId ?: "",
            )
        }
        // The new unit is inserted, then units are re-sorted by number, so it may land anywhere.
        val unitId = p.unitId ?: newId("u").also { id ->
            tree = tree.mapSubject(subjectId) { s ->
                s.copy(units = (s.units + CourseUnit(id, p.newUnitNumber, p.newUnitTitle, emptyList()))
                    .sortedBy { it.number })
            }
        }
        val themeId = p.themeId ?: newId("t").also { id ->
            tree = tree.mapSubject(subjectId) { s ->
                val (color, darkColor) = palette[s.units.sumOf { it.themes.size } % palette.size]
                s.copy(units = s.units.map { u ->
                    if (u.id == unitId) {
                        // A new theme always goes last in its unit.
                        u.copy(themes = u.themes + CourseTheme(id, p.newThemeName, p.newThemeEmoji, color, darkColor, emptyList()))
                    } else u
                })
            }
        }
        // When appending, the existing lesson id is reused. If no lesson of the chosen theme has
        // that id, the theme's lessons come back unchanged.
        val lessonId = p.appendToLessonId ?: newId("l")
        val updated = tree.mapSubject(subjectId) { s ->
            s.copy(units = s.units.map { u ->
                if (u.id != unitId) u else u.copy(themes = u.themes.map { t ->
                    when {
                        t.id != themeId -> t
                        p.appendToLessonId != null -> t.copy(lessons = t.lessons.map { l ->
                            if (l.id == lessonId) {
                                // Theory and exercises are added after the existing ones, and the
                                // lesson title is kept.
                                l.copy(theory = l.theory + theory, exercises = l.exercises + exercises)
                            } else l
                        })
                        else -> t.copy(lessons = t.lessons + Lesson(lessonId, p.lessonTitle, skill, theory, exercises))
                    }
                })
            })
        }
        // The returned ids are the existing ones or the newly generated ones.
        return TreeChange(updated, unitId, themeId, lessonId)
    }

    /**
     * Renomme une matière, un chapitre, un thème ou une leçon selon [kind] ;
     * renvoie l'arbre modifié et les thèmes concernés.
     */
    fun renamed(
        kind: String, id: String, title: String, unitNumber: Int?, unitLabel: String? = null,
    ): Pair<List<Subject>, Set<String>> {
        val touched = mutableSetOf<String>()
        val updated = allSubjects.map { s ->
            val isSubject = kind == "subject" && s.id == id
            val name = if (isSubject) title else s.name
            // A null or blank label keeps the current one.
            val label = if (isSubject && !unitLabel.isNullOrBlank()) unitLabel else s.unitLabel
            val units = s.units.map { u ->
                val isUnit = kind == "unit" && u.id == id
                // A null unitNumber keeps the current number.
                val number = if (isUnit && unitNumber != null) unitNumber else u.number
                val unitTitle = if (isUnit) title else u.title
                val themes = u.themes.map { t ->
                    val isTheme = kind == "theme" && t.id == id
                    val hasLesson = kind == "lesson" && t.lessons.any { it.id == id }
                    // Renaming a subject or unit marks every theme beneath it as touched.
                    if (isSubject || isUnit || isTheme || hasLesson) touched += t.id
                    val themeName = if (isTheme) title else t.name
                    t.copy(name = themeName, lessons = t.lessons.map { l ->
                        if (hasLesson && l.id == id) l.copy(title = title) else l
                    })
                }
                u.copy(number = number, title = unitTitle, themes = themes)
            }
            // Units are re-sorted because a rename may change a unit number.
            s.copy(name = name, units = units.sortedBy { it.number }, unitLabel = label)
        }
        return updated to touched
    }

    /** Applique [transform] à la matière [id], laisse les autres intactes. */
    private fun List<Subject>.mapSubject(id: String, transform: (Subject) -> Subject): List<Subject> =
        map { if (it.id == id) transform(it) else it }
}
