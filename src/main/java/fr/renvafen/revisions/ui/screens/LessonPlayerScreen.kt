/*
 * Runs one lesson session: theory cards are paged first, then exercises are taken from a queue of
 * exercise indices and shown one at a time, and a summary appears at the end. All screen state is
 * remembered once, from the resumed snapshot when there is one. After each step, save turns that
 * state back into a new snapshot, mapping exercise indices back to item keys. Answers are judged
 * either at once with isCorrect or, for open answers, in a coroutine, and applyVerdict records the
 * result in the counts and the queue. partsToSay picks what TheoryCardView reads aloud, while
 * VerdictPanel, FlagDialog and SummaryView draw the panels the main screen switches between.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import fr.renvafen.revisions.data.AnsweredQuestion
import fr.renvafen.revisions.data.GradeResult
import fr.renvafen.revisions.data.GradedAnswer
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.ScanPage
import fr.renvafen.revisions.data.SessionSnapshot
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.SpeechPart
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.answerText
import fr.renvafen.revisions.model.explanationText
import fr.renvafen.revisions.model.isCorrect
import fr.renvafen.revisions.model.solutionText
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.platform.MixedSpeech
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.DuoProgressBar
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import fr.renvafen.revisions.ui.components.StatTile
import fr.renvafen.revisions.ui.components.TranslatableText
import kotlinx.coroutines.launch

/**
 * Une séance : les fiches de théorie d'abord, puis les exercices un à un. Une réponse fausse
 * revient une fois en fin de file. À la fin, le bilan : étoiles gagnées (ce que renvoie [score],
 * qui enregistre la séance), score et durée. Chaque pas est remis à [onSessionChanged] pour
 * pouvoir reprendre la séance ; null quand elle est finie.
 */
@Composable
fun LessonPlayerScreen(
    theory: List<TheoryCard>,
    exercises: List<Exercise>,
    language: String,
    exerciseLanguages: List<String>?,
    score: (correct: Int, total: Int, durationSec: Int, firstTry: List<Boolean?>, firstAnswers: List<String?>,
            laterAnswers: List<String?>, lastResults: List<Boolean?>) -> Int,
    onBack: () -> Unit,
    resumed: SessionSnapshot?,
    exerciseKeys: List<String>,
    onSessionChanged: (SessionSnapshot?) -> Unit,
    onVariantNote: (exerciseIndex: Int, note: String) -> Unit,
    theoryFor: (Int) -> LessonTheory? = noTheory,
    reportReplacement: (suspend (Int) -> Exercise)?,
    lessonId: String?,
    pagesFor: (Int?) -> List<ScanPage>,
) {
    val platform = LocalPlatform.current
    val sync = LocalSync.current
    val haptics = LocalHapticFeedback.current
    // Coroutines started here, for open-answer grading and variant creation, belong to this
    // composition.
    val scope = rememberCoroutineScope()
    // The snapshot keys its answers by item key; in the screen they are keyed by exercise index.
    fun keyOf(index: Int) = exerciseKeys.getOrElse(index) { index.toString() }
    // Rebuilds an index-keyed state map from a saved key-to-value map by looking each key up in
    // exerciseKeys. A key that is absent is dropped, and a key listed twice maps to its first
    // index.
    fun <T> byIndex(saved: Map<String, T>?) = mutableStateMapOf<Int, T>().apply {
        saved?.forEach { (key, value) -> exerciseKeys.indexOf(key).takeIf { it >= 0 }?.let { put(it, value) } }
    }
    // Mutable state copy of the exercises, also handed to replaceWithNewVariant; queue and the
    // answer maps store indices into it.
    val items = remember { exercises.toMutableStateList() }
    var theoryIndex by remember { mutableIntStateOf(resumed?.theoryIndex ?: 0) }
    // A session with no theory starts directly in the exercises; a resumed one keeps the phase it
    // was in.
    var inExercises by remember { mutableStateOf(resumed?.inExercises ?: theory.isEmpty()) }
    // Exercise indices in asking order. It grows when a first wrong answer is re-queued, so it can
    // be longer than items: [0,1,2] becomes [0,1,2,1].
    val queue = remember { (resumed?.queue ?: exercises.indices.toList()).toMutableStateList() }
    // Index into queue, not into items: queue[position] is the exercise on screen.
    val position = remember { mutableIntStateOf(resumed?.position ?: 0) }
    // Indices answered wrong once. It is a plain set, not observed state, and is read by check,
    // applyVerdict, finish and save.
    val retried = remember { resumed?.retried.orEmpty().toMutableSet() }
    val firstTryCorrect = remember { mutableIntStateOf(resumed?.firstTryCorrect ?: 0) }
    // answered holds the latest result per exercise index, firstAnswers the text given on the
    // first pass, and laterAnswers the text given when the exercise came back.
    val answered = remember { byIndex(resumed?.answered) }
    val firstAnswers = remember { byIndex(resumed?.firstAnswers) }
    val laterAnswers = remember { byIndex(resumed?.laterAnswers) }
    // A resumed session shows the grade of the exercise it stopped on, when it was graded.
    val current = queue.getOrNull(position.intValue)
    // Unlike the other maps, graded is keyed by queue position. On resume only the stopped-on
    // position is restored, and only when the snapshot marks it as graded.
    val graded = remember {
        mutableStateMapOf<Int, GradedAnswer>().apply {
            if (resumed?.currentGraded == true && current != null) resumed.graded[keyOf(current)]?.let { put(position.intValue, it) }
        }
    }
    val answer = remember { mutableStateOf<UserAnswer?>(null) }
    // null means not judged yet; true or false switches the bottom panel to VerdictPanel and locks
    // the exercise view.
    val verdict = remember {
        mutableStateOf(if (resumed?.currentGraded == true && current != null) answered[current]?.correct else null)
    }
    // Grading details for the verdict panel, restored from the resumed grade when there is one.
    val feedback = remember { mutableStateOf(graded[position.intValue]?.toResult()) }
    // grading covers an open answer being graded, and busy covers the creation of a new variant;
    // each disables its own button.
    val grading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Marks the moment this composition started; time spent before a resume comes from the
    // snapshot instead.
    val startedAt = remember { platform.clock.nowMillis() }
    var summary by remember { mutableStateOf<Summary?>(null) }
    var shownTheory by remember { mutableStateOf<LessonTheory?>(null) }
    var shownPages by remember { mutableStateOf<List<ScanPage>?>(null) }
    var flagging by remember { mutableStateOf(false) }
    var flagged by remember { mutableStateOf(false) }

    // Adds the time saved in the snapshot to the time since this screen opened: 60 000 ms saved
    // plus 30 s here gives 90 000 ms.
    fun elapsedMs() = (resumed?.elapsedMs ?: 0L) + platform.clock.nowMillis() - startedAt

    // Rebuilds the whole snapshot from the current state. graded entries are keyed by position, so
    // they go through queue[at] before keyOf, while the index maps go through keyOf directly.
    // currentGraded tells a later resume whether to show the verdict of the stopped-on exercise,
    // and skipped is passed on unchanged from the resumed snapshot.
    fun save() = onSessionChanged(
        SessionSnapshot(
            keys = exerciseKeys,
            theoryIndex = theoryIndex,
            inExercises = inExercises,
            queue = queue.toList(),
            position = position.intValue,
            retried = retried.toList(),
            firstTryCorrect = firstTryCorrect.intValue,
            elapsedMs = elapsedMs(),
            skipped = resumed?.skipped.orEmpty(),
            graded = graded.entries.associate { (at, g) -> keyOf(queue[at]) to g },
            answered = answered.entries.associate { (i, a) -> keyOf(i) to a },
            currentGraded = verdict.value != null,
            firstAnswers = firstAnswers.entries.associate { (i, t) -> keyOf(i) to t },
            laterAnswers = laterAnswers.entries.associate { (i, t) -> keyOf(i) to t },
        )
    )

    // Computes the final figures and hands them to score, which returns the stars shown. It then
    // shows the summary and clears the saved session by passing null.
    fun finish() {
        // Whole seconds, rounded down: 95 400 ms gives 95.
        val duration = (elapsedMs() / 1000).toInt()
        // First try: right unless the exercise had to come back; null when never answered.
        val firstTry = items.indices.map { i -> if (i in answered) i !in retried else null }
        // Every list is built over items.indices, so entry i belongs to exercise i, and unanswered
        // exercises give null entries.
        val xp = score(
            firstTryCorrect.intValue, items.size, duration, firstTry,
            items.indices.map { firstAnswers[it] }, items.indices.map { laterAnswers[it] },
            items.indices.map { answered[it]?.correct },
        )
        // Percentage of exercises right on the first try, rounded down: 7 of 9 gives 77. A session
        // with no exercises counts as 100.
        val accuracy = if (items.isEmpty()) 100 else firstTryCorrect.intValue * 100 / items.size
        summary = Summary(xp, accuracy, duration)
        onSessionChanged(null)
    }

    // Called from the Vérifier button, which is enabled only when there is an answer and no
    // grading in progress. Open answers are graded in a coroutine and saved when that call
    // returns; other exercises are judged at once with isCorrect and saved right away.
    fun check() {
        val index = queue[position.intValue]
        val exercise = items[index]
        // Does nothing when no answer is held.
        val given = answer.value ?: return
        // The first answer's text is kept only on the first pass; a returning exercise's text goes
        // to laterAnswers in applyVerdict.
        if (index !in retried) firstAnswers[index] = exercise.answerText(given)
        if (exercise is OpenAnswer) {
            // Set before launching, so the button reads Correction… and the exercise view stays
            // locked during grading.
            grading.value = true
            scope.launch {
                gradeCurrentAnswer(
                    exerciseLanguages, index, language, sync.backend, exercise, given, graded, feedback,
                    position, grading, retried, haptics, queue, verdict, answer, answered, laterAnswers,
                    firstTryCorrect,
                )
                // Saved only after the grading call has returned.
                save()
            }
        } else {
            applyVerdict(retried, index, haptics, queue, verdict, answer, answered, exercise, position,
                laterAnswers, firstTryCorrect, exercise.isCorrect(given))
            save()
        }
    }

    // Clears the per-exercise state, so the next exercise starts unanswered and the flag notice
    // disappears. The end test uses the queue as it is now, after any re-queue. For example, a
    // wrong answer at position 2 of [0,1,2] makes it [0,1,2,2], so next moves to position 3
    // instead of finishing.
    fun next() {
        verdict.value = null
        feedback.value = null
        answer.value = null
        error.value = null
        flagged = false
        if (position.intValue + 1 >= queue.size) finish() else {
            position.intValue++
            save()
        }
    }

    // Branches are tried in order: the summary once finished, then the theory cards, then an
    // immediate finish for an empty queue, and otherwise the current exercise.
    Column(Modifier.fillMaxSize()) {
        val done = summary
        when {
            done != null -> SummaryView(done, onBack)
            !inExercises -> {
                BackHeader("Fiche ${theoryIndex + 1} / ${theory.size}", onBack)
                Box(Modifier.weight(1f)) {
                    // Keyed by theoryIndex, so TheoryCardView's remembered speech state starts
                    // fresh for each card.
                    key(theoryIndex) { TheoryCardView(theory[theoryIndex], language, lessonId) }
                }
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (theoryIndex > 0) DuoButton(
                        "← Précédent", { theoryIndex--; save() }, Modifier.weight(1f),
                        color = Color.White, shadowColor = Duo.gray, textColor = Duo.text, borderColor = Duo.gray,
                    )
                    // True on the final card, where the button starts the exercises.
                    val last = theoryIndex + 1 >= theory.size
                    DuoButton(if (last) "C'est parti !" else "Suivant →", {
                        if (!last) { theoryIndex++; save() }
                        else {
                            inExercises = true
                            // With no exercises, the session ends here instead of showing an empty
                            // exercise step.
                            if (queue.isEmpty()) finish() else save()
                        }
                    }, Modifier.weight(1f), color = Duo.blue, shadowColor = Duo.blueDark)
                }
            }
            // LaunchedEffect runs finish once, from an effect rather than during composition,
            // since finish changes state.
            queue.isEmpty() -> LaunchedEffect(Unit) { finish() }
            else -> {
                val index = queue[position.intValue]
                val exercise = items[index]
                // The count runs over the queue, so a re-queued exercise raises the total: the
                // third step shows 3 / 4 after one wrong answer among three exercises.
                BackHeader("Exercice ${position.intValue + 1} / ${queue.size}", onBack) {
                    // The book and camera icons appear only when there is theory or there are scan
                    // pages for this exercise; the flag icon is always shown.
                    theoryFor(index)?.let { t -> HeaderIcon("📖") { shownTheory = t } }
                    val pages = pagesFor(index)
                    if (pages.isNotEmpty()) HeaderIcon("📷") { shownPages = pages }
                    HeaderIcon("🚩") { flagging = true }
                }
                // Fraction of the queue already passed: position 2 of 4 gives 0.5. A re-queue
                // lowers it, so 2 of 5 gives 0.4.
                DuoProgressBar(position.intValue.toFloat() / queue.size, Modifier.padding(horizontal = 20.dp))
                Box(Modifier.weight(1f)) {
                    // A new key at each step (or a new variant) gives the view a fresh state.
                    key(position.intValue, exercise) {
                        // Locked once judged or while grading, so the answer cannot change under
                        // the verdict. Each exercise can use its own language from
                        // exerciseLanguages, else the lesson language.
                        ExerciseView(
                            exercise, locked = verdict.value != null || grading.value,
                            language = exerciseLanguages?.getOrNull(index) ?: language,
                        ) { answer.value = it }
                    }
                }
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (flagged) Text("🚩 Merci, l'exercice est signalé.", color = Duo.textLight, fontWeight = FontWeight.Bold)
                    error.value?.let { Text("⚠️ $it", color = Duo.redDark, fontWeight = FontWeight.Bold) }
                    val ok = verdict.value
                    // Before a verdict the panel offers the check button, plus a variant swap when
                    // reportReplacement is given.
                    if (ok == null) {
                        // Parent mode: the exercise can be swapped for a freshly generated variant.
                        if (reportReplacement != null) DuoButton(
                            if (busy.value) "Création…" else "🔄 Nouvelle variante", {
                                // Set before the launch, so the button shows Création… and stays
                                // disabled while the variant is made.
                                busy.value = true
                                scope.launch { replaceWithNewVariant(items, index, reportReplacement, answer, error, busy) }
                            },
                            color = Color.White, shadowColor = Duo.gray, textColor = Duo.text, borderColor = Duo.gray,
                            enabled = !busy.value,
                        )
                        DuoButton(
                            if (grading.value) "Correction…" else "Vérifier", ::check,
                            enabled = answer.value != null && !grading.value,
                        )
                    } else {
                        // Once judged, the panel shows the verdict and a Continuer button coloured
                        // by the result.
                        VerdictPanel(exercise, ok, feedback.value)
                        DuoButton(
                            "Continuer", ::next,
                            color = if (ok) Duo.green else Duo.red, shadowColor = if (ok) Duo.greenDark else Duo.redDark,
                        )
                    }
                }
                // The note goes to onVariantNote with the current exercise index; flagged keeps
                // the thank-you line until next clears it.
                if (flagging) FlagDialog(
                    onSend = { note -> onVariantNote(index, note); flagging = false; flagged = true },
                    onDismiss = { flagging = false },
                )
            }
        }
    }
    // These dialogs are composed after the main column, so they open over whichever branch is
    // shown; resetting their state variable to null closes them.
    shownTheory?.let { t ->
        AlertDialog(
            onDismissRequest = { shownTheory = null },
            confirmButton = { TextButton(onClick = { shownTheory = null }) { Text("Fermer") } },
            title = { Text(t.title, fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Lists each card's title, body and examples; examples are read in the
                    // theory's own language.
                    t.cards.forEach { card ->
                        Text(card.title, color = Duo.text, fontWeight = FontWeight.ExtraBold)
                        Text(card.body, color = Duo.text)
                        card.examples.forEach { ex ->
                            TranslatableText(ex.text, t.language, fontWeight = FontWeight.Bold, color = Duo.blueDark)
                            Text(ex.translation, color = Duo.textLight)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }
    shownPages?.let { pages ->
        AlertDialog(
            onDismissRequest = { shownPages = null },
            confirmButton = { TextButton(onClick = { shownPages = null }) { Text("Fermer") } },
            title = { Text("📷 Photos de la leçon", fontWeight = FontWeight.ExtraBold) },
            text = {
                ScrollColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Pages are numbered from 1 in each image's content description.
                    pages.forEachIndexed { i, page ->
                        AsyncImage(page.url, "Page ${i + 1}", Modifier.fillMaxWidth())
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}

/**
 * Records the verdict on the exercise at [position]: its answer (the first one in [answered] and
 * [firstTryCorrect], a later one in [laterAnswers]); a first wrong answer puts the exercise back at
 * the end of [queue], once.
 */
internal fun applyVerdict(
    retried: MutableSet<Int>,
    exerciseIndex: Int,
    haptics: HapticFeedback,
    queue: SnapshotStateList<Int>,
    verdict: MutableState<Boolean?>,
    answer: MutableState<UserAnswer?>,
    answered: SnapshotStateMap<Int, AnsweredQuestion>,
    exercise: Exercise,
    position: MutableIntState,
    laterAnswers: SnapshotStateMap<Int, String>,
    firstTryCorrect: MutableIntState,
    correct: Boolean,
) {
    // The answer's text, or an empty string when no answer is held.
    val text = answer.value?.let { exercise.answerText(it) }.orEmpty()
    // Overwritten on the second pass, so it keeps the latest result, which finish hands to score
    // as lastResults.
    answered[exerciseIndex] = AnsweredQuestion(text, correct)
    // A returning exercise only records its text here: it is not queued again and does not count
    // as first-try correct. For example, queue [0,1,2] with a wrong answer on 1 becomes [0,1,2,1],
    // and a second wrong answer on 1 leaves it unchanged.
    if (exerciseIndex in retried) laterAnswers[exerciseIndex] = text
    else if (correct) firstTryCorrect.intValue++
    else {
        retried += exerciseIndex
        // Asked again after the exercises still to come.
        queue.add(exerciseIndex)
    }
    // A wrong answer also triggers a long-press vibration.
    if (!correct) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // Set last, after the counts and the queue, because it switches the screen to the verdict
    // panel.
    verdict.value = correct
}

/**
 * What to read aloud for [card], each part with its voice: the server's speech tagging when there
 * is one, else the card's title and body split by language.
 */
internal fun partsToSay(card: TheoryCard, language: String, speech: MutableState<List<SpeechPart>>): List<Pair<String, String>> =
    speech.value.map { part ->
        part.text to when {
            // French parts always use fr-FR. When the server tagging is empty, the title and body
            // are joined with ". " and split by MixedSpeech instead.
            part.lang.startsWith("fr") -> "fr-FR"
            // A part whose code prefixes the lesson language takes the fuller lesson code, so "en"
            // with language "en-GB" gives "en-GB"; any other code is kept as is.
            language.startsWith(part.lang) -> language
            else -> part.lang
        }
    }.ifEmpty { MixedSpeech.split(card.title + ". " + card.body, language) }

@Composable
private fun HeaderIcon(emoji: String, onClick: () -> Unit) {
    // The padding is applied inside the clickable area, which makes the tap target larger than the
    // emoji.
    Text(emoji, fontSize = 24.sp, modifier = Modifier.clickable(onClick = onClick).padding(8.dp))
}

/** A theory card, with its examples to tap (heard and translated) and a button to hear it all. */
@Composable
private fun TheoryCardView(card: TheoryCard, language: String, lessonId: String?) {
    val tts = LocalPlatform.current.speaker
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()
    // Starts from the card's own tagging and is filled from the server on a first tap when empty.
    // It is not keyed on card; the caller's key(theoryIndex) gives each card a fresh value.
    val speech = remember { mutableStateOf(card.speech) }
    // preparing is true while the tagging is fetched and reading while speech plays; together they
    // pick the button icon: ⏹, … or 🔊.
    val preparing = remember { mutableStateOf(false) }
    val reading = remember { mutableStateOf(false) }
    // Speech stops when the card leaves the screen.
    DisposableEffect(card) { StopSpeechOnDispose(tts) }
    // Relaunched each time reading changes, handing reading to waitForSpeechEnd.
    LaunchedEffect(reading.value) { waitForSpeechEnd(tts, reading) }
    ScrollColumn(
        Modifier.fillMaxSize(), Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(card.title, Modifier.weight(1f), color = Duo.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            // A tap stops speech while reading and is ignored while preparing. With a lesson and
            // no tagging yet, it asks the server; otherwise it speaks partsToSay at once. Without
            // a lessonId, an untagged card is read from its title and body.
            Pressable(
                onClick = {
                    when {
                        reading.value -> { tts.stop(); reading.value = false }
                        preparing.value -> {}
                        // The speech tagging is asked of the server once per card.
                        lessonId != null && speech.value.isEmpty() -> {
                            preparing.value = true
                            scope.launch { prepareTheorySpeech(tts, sync, lessonId, card, speech, preparing, language, reading) }
                        }
                        else -> { tts.speakParts(partsToSay(card, language, speech)); reading.value = true }
                    }
                },
                modifier = Modifier.size(56.dp),
                color = Duo.blue,
                shadowColor = Duo.blueDark,
            ) { Text(if (reading.value) "⏹" else if (preparing.value) "…" else "🔊", fontSize = 24.sp) }
        }
        Text(card.body, color = Duo.text, fontSize = 17.sp, lineHeight = 25.sp)
        card.examples.forEach { ex ->
            Column(
                Modifier.fillMaxWidth().background(Duo.blueLight, RoundedCornerShape(14.dp)).padding(12.dp),
            ) {
                // Examples here use the lesson language passed in, whereas the theory dialog uses
                // the theory's own language.
                TranslatableText(ex.text, language, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Duo.blueDark)
                Text(ex.translation, color = Duo.textLight, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun VerdictPanel(exercise: Exercise, ok: Boolean, feedback: GradeResult?) {
    Column(
        Modifier.fillMaxWidth()
            .background(if (ok) Duo.greenLight else Duo.redLight, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The partial label applies only to a wrong verdict; a correct one shows Bravo whatever
        // the feedback says.
        Text(
            when {
                ok -> "✅ Bravo !"
                feedback?.partial == true -> "🟠 C'est en partie juste"
                else -> "❌ Pas tout à fait…"
            },
            color = if (ok) Duo.greenDark else Duo.redDark, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
        )
        // Blank feedback text is skipped, and each reported issue gets its own bullet.
        feedback?.feedback?.takeIf { it.isNotBlank() }?.let { Text(it, color = Duo.text) }
        feedback?.report?.issues?.forEach { Text("• $it", color = Duo.text) }
        // The solution is shown only after a wrong answer; the explanation whenever the exercise
        // has one.
        if (!ok) Text("Bonne réponse : ${exercise.solutionText()}", color = Duo.text, fontWeight = FontWeight.Bold)
        exercise.explanationText()?.let { Text(it, color = Duo.textLight) }
    }
}

@Composable
private fun FlagDialog(onSend: (String) -> Unit, onDismiss: () -> Unit) {
    // The note starts empty each time, because the dialog leaves composition when flagging turns
    // false.
    var note by remember { mutableStateOf("") }
    // The note is trimmed and sent even when it ends up empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSend(note.trim()) }) { Text("Signaler") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text("🚩 Signaler cet exercice", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Qu'est-ce qui ne va pas ? Un parent verra ta remarque.")
                OutlinedTextField(note, { note = it }, placeholder = { Text("Ta remarque") })
            }
        },
        containerColor = Color.White,
    )
}

@Composable
private fun SummaryView(summary: Summary, onDone: () -> Unit) {
    val duration = summary.durationSec
    ScrollColumn(
        Modifier.fillMaxSize(), Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.size(24.dp))
        Text("🎉", fontSize = 72.sp)
        Text("Séance terminée !", color = Duo.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("ÉTOILES", "⭐ +${summary.xp}", Duo.gold, Modifier.weight(1f))
            StatTile("SCORE", "${summary.accuracy} %", Duo.green, Modifier.weight(1f))
            // From 60 s on, the duration is split into minutes and seconds: 125 gives 2 min 5 s,
            // while 59 gives 59 s.
            StatTile("DURÉE", if (duration >= 60) "${duration / 60} min ${duration % 60} s" else "$duration s", Duo.blue, Modifier.weight(1f))
        }
        Spacer(Modifier.width(8.dp))
        DuoButton("Terminer", onDone)
    }
}
