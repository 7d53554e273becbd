package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.alternativesFor

/**
 * Répétition espacée par boîtes, et planification des séances de préparation d'examen.
 */
object ReviewPlanner {

    const val DAILY_REVIEW_SIZE = 10

    const val EXAM_SESSION_SIZE = 12

    /**
     * Ne garde que les exercices ciblés par le niveau de l'enfant. On retombe
     * sur l'ensemble s'il en reste moins de 4 afin de toujours proposer une
     * révision.
     */
    fun <T> forLevel(items: List<T>, level: Int, difficultyOf: (T) -> Int): List<T> {
        // Plage de difficultés visée par chaque niveau.
        val range = when (level) {
            1 -> 1..2
            3 -> 2..3
            else -> 1..3
        }
        val matching = items.filter { difficultyOf(it) in range }
        // With fewer than 4 matching exercises the whole list is returned unfiltered.
        return if (matching.size >= 4) matching else items
    }

    /** Variante avec [KeyedExercise]. */
    fun forLevel(items: List<KeyedExercise>, level: Int): List<KeyedExercise> =
        forLevel(items, level) { it.exercise.difficulty }

    /** Jours entre deux répétitions selon la boîte (boîte 1 = 1 jour … boîte 5 = 16 jours). */
    private val intervals = mapOf(1 to 1, 2 to 2, 3 to 4, 4 to 8, 5 to 16)

    /**
     * Clamping means a box below 1 repeats daily, one above 5 every 16 days, and getValue never
     * misses.
     */
    fun intervalFor(box: Int): Int = intervals.getValue(box.coerceIn(1, 5))

    fun isDue(card: CardState, today: Long): Boolean =
        today >= card.lastDay + intervals.getValue(card.box.coerceIn(1, 5))

    fun keyedExercises(subjects: List<Subject>, lessonIds: Collection<String>? = null,
                       parts: Map<String, List<Int>> = emptyMap()): List<KeyedExercise> =
        subjects.flatMap { subject ->
            subject.units.flatMap { unit ->
                unit.themes.flatMap { theme ->
                    theme.lessons
                        .filter { lessonIds == null || it.id in lessonIds }
                        .flatMap { lesson ->
                            val selectedCards = parts[lesson.id]
                            lesson.exercises.mapIndexedNotNull { index, exercise ->
                                // Une leçon partiellement révisée n'inclut que les exercices des parties choisies.
                                val inSelectedPart = selectedCards == null ||
                                    lesson.exerciseCards.getOrNull(index)?.let(selectedCards::contains) != false
                                // The index comes from the full list, so keys stay the same when
                                // exercises are flagged or removed.
                                if (index in lesson.flagged || index in lesson.removed || !inSelectedPart) null
                                else KeyedExercise(
                                    key = "${lesson.id}#$index",
                                    exercise = exercise,
                                    language = subject.language,
                                    alternatives = lesson.alternativesFor(index)
                                )
                            }
                        }
                }
            }
        }

    /** Révision du jour : les cartes dues, les moins maîtrisées d'abord. */
    fun dailyReview(subjects: List<Subject>, progress: ChildProgress, today: Long): List<KeyedExercise> {
        // The level filter runs on all exercises, not only due ones, so the fallback depends on
        // the full set.
        val byKey = forLevel(keyedExercises(subjects), progress.level).associateBy { it.key }
        return progress.cards.entries
            .filter { byKey.containsKey(it.key) && isDue(it.value, today) }
            .sortedWith(compareBy({ it.value.box }, { it.value.lastDay }))
            .take(DAILY_REVIEW_SIZE)
            .map { byKey.getValue(it.key) }
            .shuffled()
    }

    /**
     * Jour où une carte est due : son jour de répétition prévu, ou aujourd'hui
     * si elle l'est déjà. Une carte en retard se place donc « aujourd'hui » —
     * c'est ce que le planning doit montrer pour rester en accord avec la
     * révision du jour.
     */
    fun dueDay(card: CardState, today: Long): Long =
        maxOf(today, card.lastDay + intervals.getValue(card.box.coerceIn(1, 5)))

    /**
     * Aperçu de la charge à venir : les cartes que la répétition espacée
     * replacera les prochains jours.
     */
    fun reviewForecast(subjects: List<Subject>, progress: ChildProgress,
                       today: Long, days: Int = 7): List<Pair<Long, List<KeyedExercise>>> {
        val byKey = forLevel(keyedExercises(subjects), progress.level).associateBy { it.key }
        val byDay = progress.cards.entries
            .filter { byKey.containsKey(it.key) }
            .groupBy(
                { (_, card) -> dueDay(card, today) },
                { (key, _) -> byKey.getValue(key) }
            )
        return (0 until days).map { offset ->
            val day = today + offset
            // Overdue cards land on offset 0 because dueDay clamps to today; cards due after the
            // horizon are left out.
            day to (byDay[day].orEmpty())
        }
    }

    /** Examens à venir, du plus proche au plus lointain. */
    fun upcoming(exams: List<Exam>, today: Long): List<Exam> =
        exams.filter { it.day >= today }.sortedBy { it.day }

    private val examOffsets = listOf(1, 2, 3, 5, 7, 10, 14, 21)   // J-21 … J-1

    fun countsForExam(session: SessionRecord, exam: Exam): Boolean =
        session.examId == exam.id ||
            (
                session.lessonId != null &&
                    session.lessonId in exam.lessonIds &&
                    session.day >= exam.createdDay &&
                    session.day < exam.day
            )

    /** Les jours où l'élève doit se réactiver avant l'examen. */
    fun planDays(exam: Exam): List<Long> =
        (examOffsets.map { exam.day - it } + exam.createdDay)
            .filter { it in exam.createdDay..<exam.day }.distinct().sorted()
            .filter { it !in exam.skippedDays }

    fun sessionsDone(exam: Exam, progress: ChildProgress): Int =
        progress.sessions.count { countsForExam(it, exam) }

    /** Vraie s'il y a une séance planifiée récente non encore faite ou rattrapée. */
    fun isExamSessionDue(exam: Exam, progress: ChildProgress, today: Long): Boolean {
        if (today >= exam.day) return false
        // The latest plan day on or before today is the session owed; any counting session on or
        // after it clears it, so a missed day is caught up by the next session, not doubled.
        val current = planDays(exam).lastOrNull { it <= today } ?: return false
        return progress.sessions.none { countsForExam(it, exam) && it.day >= current }
    }

    /** Prochaine séance planifiée après aujourd'hui. */
    fun nextPlannedDay(exam: Exam, today: Long): Long? =
        planDays(exam).firstOrNull { it > today }

    /**
     * La séance du jour en préparation d'examen : les cartes qui remontent,
     * les moins solides d'abord.
     */
    fun examSession(exam: Exam, subjects: List<Subject>, progress: ChildProgress, today: Long): List<KeyedExercise> {
        val pool = forLevel(keyedExercises(subjects, exam.lessonIds, exam.parts), progress.level)
        // Priorité aux cartes dues, puis aux cartes jamais vues, puis aux autres ; les moins sues d'abord.
        fun priority(ex: KeyedExercise): Int {
            val card = progress.cards[ex.key] ?: return 1
            return if (isDue(card, today)) 0 else 2
        }
        return pool
            .sortedWith(compareBy({ priority(it) }, { progress.cards[it.key]?.box ?: 0 }))
            .take(EXAM_SESSION_SIZE)
            .shuffled()
    }

    /** Niveau de préparation global de l'examen : part maîtrisée des leçons concernées. */
    fun readiness(exam: Exam, subjects: List<Subject>, progress: ChildProgress): Int {
        val keys = keyedExercises(subjects, exam.lessonIds, exam.parts).map { it.key }
        if (keys.isEmpty()) return 0
        // Box 1 or an unseen card scores 0, box 5 scores 100, and integer division truncates.
        // Example: boxes 3 and 5 give (50 + 100) / 2 = 75.
        val score = keys.sumOf { ((progress.cards[it]?.box ?: 1) - 1) * 25 }
        return score / keys.size
    }

    /** Pourcentage de maîtrise d'une leçon (0..100). */
    fun lessonMastery(lessonId: String, exerciseCount: Int, progress: ChildProgress): Int {
        if (exerciseCount == 0) return 0
        // Counts every index below exerciseCount, unseen cards as box 1, with keys in the same
        // "id#index" form as keyedExercises.
        val score = (0 until exerciseCount).sumOf { ((progress.cards["$lessonId#$it"]?.box ?: 1) - 1) * 25 }
        return score / exerciseCount
    }

    /**
     * Le message rappelé dans la séance, selon la priorité :
     * un examen imminent passe avant la leçon à travailler, qui passe avant
     * la simple révision des cartes en attente.
     */
    fun reminderMessage(
        exam: Exam?,
        subjects: List<Subject>,
        progress: ChildProgress,
        today: Long
    ): String? {
        if (exam != null && isExamSessionDue(exam, progress, today)) {
            return "📅 ${exam.title} ${daysUntilText(exam.day, today)} : ta séance de révision t'attend (≈ 8 min) !"
        }
        val lessonId = progress.nextLessonId
        val lessonDay = progress.nextLessonDueDay
        if (Catalog.familySettings.nextLesson && lessonId != null && lessonDay != null && lessonDay <= today) {
            // Only a session recorded after the lesson was scheduled counts as doing it.
            val doneToday = progress.sessions.any { it.lessonId == lessonId && it.atMillis > progress.nextLessonAt }
            if (!doneToday) {
                val lesson = subjects.flatMap { it.units }.flatMap { it.themes }.flatMap { it.lessons }
                    .find { it.id == lessonId }
                if (lesson != null) {
                    val overdue = if (lessonDay == today) "aujourd'hui" else "(en retard)"
                    return "📚 Leçon à faire $overdue : ${lesson.title}"
                }
            }
        }
        val due = if (Catalog.familySettings.reviews)
            dailyReview(subjects, progress, today).size
        else
            0
        return if (due > 0) "🔁 $due exercices à revoir aujourd'hui. 5 minutes suffisent !" else null
    }

    /**
     * Le créneau de rappel de chaque jour à venir (30 prochains jours par défaut).
     *
     * Priorité : une séance de préparation d'examen qui porte le jour gagne
     * toujours son créneau (le plus tôt si plusieurs examens tombent le même
     * jour). Hors jours de séance, les heures préférées de la semaine servent
     * de défaut.
     */
    fun reminderSlots(exams: List<Exam>, today: Long, horizonDays: Int = 30): List<ReminderSlot> {
        val sessionSlots = exams
            .let { upcoming(it, today) }
            .flatMap { exam ->
                planDays(exam).filter { it >= today }.map { day ->
                    ReminderSlot(day, exam.reminderMinutesOn(day), exam.id)
                }
            }
            .groupBy { it.day }.mapValues { (_, slots) -> slots.minBy { it.minutes } }
        // Weekly times come from the most recently created exam, past exams included.
        val defaults = (exams.maxByOrNull { it.createdDay }?.reminderTimes ?: DEFAULT_REMINDER_TIMES)
        val fromDefaults = (today until today + horizonDays).map { day ->
            sessionSlots[day] ?: run {
                val dayIndex = weekDayIndex(day)
                // A day with no entry in the weekly list defaults to 16:00, 960 minutes.
                ReminderSlot(day, defaults.getOrElse(dayIndex) { 16 * 60 }, null)
            }
        }
        return fromDefaults
    }

    /** Libellé humain du délai avant un jour cible. */
    fun daysUntilText(day: Long, today: Long): String =
        when (val d = day - today) {
            0L -> "aujourd'hui"
            1L -> "demain"
            else -> "dans $d jours"
        }
}
