/*
 * Turns photographed course pages into a lesson through one screen whose `ScanState` value moves
 * from Choosing (or Scanning in update mode) to Preview, Generating, and then Review or Failed.
 * The local `start` and `generate` functions in `ScanScreen` make the scanner and generation
 * transitions, both from a coroutine scope tied to the screen. In Preview the user can draw
 * rectangles on each page. `applySelections` turns those rectangles into cropped images and sends
 * them with the zone lists. Zones whose lesson was saved are kept per page in `doneZones` and
 * drawn on the preview, so one scan can yield several lessons part by part. When `updateLessonId`
 * matches a catalog lesson, the scanner opens at once and the review adds content to that lesson
 * instead of filing a new one; further views and helpers here take their state as `MutableState`
 * parameters.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import coil3.compose.AsyncImage
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.data.LessonGenerator
import fr.renvafen.revisions.data.LessonRef
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.Placement
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.SyncStatus
import fr.renvafen.revisions.data.parseSkill
import fr.renvafen.revisions.data.theoryCards
import fr.renvafen.revisions.data.toExercises
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.platform.DocumentScanner
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.ui.components.AiPausedNote
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.Pressable
import fr.renvafen.revisions.ui.components.ScrollColumn
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Petits messages affichés pendant l'attente.
 */
private val tips =
    listOf(
        "Je lis tes pages…",
        "Je repère les notions importantes…",
        "Je prépare les fiches de théorie…",
        "J'invente des exercices rien que pour toi…",
        "J'ajoute des exercices d'écoute…",
        "Presque fini !",
    )

/** Scan d'un cours : choix du type (cours ou texte à comprendre), ouverture
 *  du scanner, puis génération et relecture de la leçon.
 *
 *  Avec [updateLessonId], complète une leçon existante du catalogue et ouvre
 *  directement le scanner. */
@Suppress("ktlint:standard:function-naming")
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    updateLessonId: String? = null,
) {
    // Mode "mise à jour" : retrouvé dans le catalogue s'il est intégré.
    val ref = remember(updateLessonId) { updateLessonId?.let { id -> Catalog.allLessons.find { it.lesson.id == id } } }
    // Supplies the platform scanner that `start` calls and that `PagesPreview` reads again for
    // cropping.
    val platform = LocalPlatform.current
    // Coroutines launched from this scope are cancelled when `ScanScreen` leaves composition, so a
    // scan or generation still running then never writes its result back into `state`.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val repo = LocalSync.current
    // Built once for the life of the screen from the repository's backend; `remember` has no key,
    // so a later change of `LocalSync` does not rebuild it.
    val generator = remember { LessonGenerator(repo.backend) }
    // In update mode the screen starts in Scanning, so the `LaunchedEffect` below opens the
    // scanner at once; otherwise it starts in Choosing. An `updateLessonId` not found in the
    // catalog gives a null `ref` and so the Choosing screen.
    var state by remember {
        mutableStateOf<ScanState>(
            if (ref !=
                null
            ) {
                ScanState.Scanning
            } else {
                ScanState.Choosing
            },
        )
    }
    // Type choisi via le sélecteur d'accueil : faux = cours, vrai = texte
    // "à comprendre".
    var textMode by remember { mutableStateOf(false) }
    // Pages of the last scan that returned any; null until then. A later scan that returns nothing
    // leaves it unchanged, so `start` can fall back to the preview of these pages.
    var scanned by remember { mutableStateOf<List<ByteArray>?>(null) }
    // One entry per page of the scan, each holding the zones already saved as lessons; empty until a
    // lesson is saved.
    var doneZones = remember { mutableStateListOf<List<Selection>>() }
    // The zones sent with the generation under review, one entry per page.
    var pendingReplace by remember { mutableStateOf<List<List<Selection>>>(emptyList()) }
    // Identifiant de la leçon enregistrée, en attente du choix dans la boîte.
    var info by remember { mutableStateOf<String?>(null) }

    // Ouvre le scanner ; sans page rapportée, revient à l'aperçu ou quitte l'écran.
    fun start() {
        // Set before the scanner opens, so the "Ouverture du scanner…" view shows for as long as
        // the platform scanner is in front.
        state = ScanState.Scanning
        scope.launch {
            val pages = platform.scanner.scan()
            // A null and an empty list are handled alike. The screen returns to the previous
            // preview only when a lesson was already saved from those pages (`doneZones` not
            // empty); cancelling the very first scan, or a scan before any save, calls `onBack`
            // instead.
            if (pages.isNullOrEmpty()) {
                val previous = scanned
                if (previous != null && doneZones.isNotEmpty()) state = ScanState.Preview(previous) else onBack()
            } else {
                // New pages replace the old ones completely; their index no longer lines up with
                // any saved zone, hence the clear below.
                scanned = pages
                // Zones saved on earlier pages don't belong to these.
                doneZones.clear()
                // The preview always receives a non-empty list here, which `PagesPreview` relies
                // on when it probes `pages.first()`.
                state = ScanState.Preview(pages)
            }
        }
    }

    // Génère la leçon à partir des pages et des zones choisies.
    fun generate(
        images: List<ByteArray>,
        zones: List<List<Selection>>,
    ) {
        // The zones are held until the user saves. They are merged into `doneZones` only in the
        // save callback, so a failed generation or a rescan from the review marks nothing as done.
        pendingReplace = zones
        // Counts the images actually sent, not the scanned pages. For example, two pages with
        // three zones on the first and none on the second give 3 crops + 1 whole page = 4.
        state = ScanState.Generating(images.size)
        scope.launch {
            state =
                try {
                    // Passes the lesson being completed (null for a new course) and the
                    // text-or-course choice. The result is unpacked once into the review state
                    // with its theory cards and exercises.
                    generator.generate(images, Catalog.subjects, ref?.lesson, textMode).let { result ->
                        ScanState.Review(result.lesson, result.scanId, result.lesson.theoryCards(), result.lesson.toExercises())
                    }
                } catch (e: Exception) {
                    // Any exception becomes the Failed view with its message, or the default text
                    // when the message is null; "Réessayer" there reopens the scanner.
                    ScanState.Failed(e.message ?: "Génération impossible")
                }
        }
    }

    // En mise à jour, ouvre le scanner dès l'arrivée sur l'écran.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. `state` is Scanning at that moment
        // only when it was created in update mode, so a new course waits for the user's choice.
        if (state == ScanState.Scanning) {
            start()
        }
    }

    // Après l'enregistrement : scanner une autre zone des mêmes pages, ou
    // terminer avec la leçon enregistrée.
    info?.let { message ->
        AlertDialog(
            onDismissRequest = {},
            containerColor = androidx.compose.ui.graphics.Color.White,
            title = { Text("Information") },
            text = { Text("Leçon enregistrée. Veux-tu scanner une autre zone de ces pages ?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        info = null
                        scanned?.let { pages -> state = ScanState.Preview(pages) }
                    },
                ) {
                    // Returns to the preview of the same scanned pages rather than reopening the
                    // scanner; the zones just saved now show there in cyan. With
                    // `onDismissRequest` empty, tapping outside does not close the dialog, so one
                    // of the two buttons must be used.
                    Text("Je re-scanne")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        info = null
                        onSaved(message)
                    },
                ) {
                    // `info` is cleared before `onSaved` so the dialog is not shown again if the
                    // screen recomposes, and the stored string is handed on unchanged.
                    Text("Plus tard", color = Duo.blue)
                }
            },
        )
    }

    // Header on top and one view per `ScanState` below, filling the rest of the screen.
    Column(Modifier.fillMaxSize()) {
        // Titre de l'en-tête (mise à jour ou nouveau cours).
        val header =
            if (ref != null) {
                "📷  Compléter « ${ref.lesson.title} »"
            } else {
                "📷  Scanner un cours"
            }
        // The header title reads "Compléter « … »" with the lesson title in update mode, so the
        // user sees which lesson the pages will extend.
        BackHeader(header, onBack)
        // `st` captures `state` once, so the smart casts in each branch (`st.pages`, `st.message`)
        // refer to the same value.
        when (val st = state) {
            ScanState.Choosing ->
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Title of the choice screen; the two cards below each set `textMode` before
                    // calling `start`.
                    Text(
                        "Que veux-tu scanner ?",
                        color = Duo.text,
                        fontSize = 22.sp,
                        fontWeight =
                            FontWeight.ExtraBold,
                    )
                    AiPausedNote()
                    // `textMode` must be set before `start`, because `generate` reads it only
                    // later, once the scan has returned and the user sends the pages.
                    ScanChoice(
                        icon = "📘",
                        title = "Un cours",
                        description =
                            "Une leçon du cahier ou du manuel : l'app prépare la théorie et " +
                                "des exercices pour la réviser.",
                        onClick = {
                            textMode = false
                            start()
                        },
                    )
                    // Sets the text-comprehension mode read by the generator for this scan and
                    // every rescan until the other card is chosen.
                    ScanChoice(
                        icon = "📖",
                        title = "Un texte à comprendre",
                        description =
                            "Un texte (en anglais par exemple) : questions de compréhension, " +
                                "vocabulaire, et traduction du sens notée sur 10.",
                        onClick = {
                            textMode = true
                            start()
                        },
                    )
                }
            // Shown while the platform scanner is open; there is no subtitle, so `Centered` skips
            // its second spacer.
            ScanState.Scanning -> Centered("📷", "Ouverture du scanner…", null)
            is ScanState.Preview ->
                PagesPreview(
                    pages = st.pages,
                    selected = doneZones.toList(),
                    onScanMore = ::start,
                    onGenerate = { images, zones -> generate(images, zones) },
                )
            is ScanState.Generating -> GeneratingView(st.pages)
            is ScanState.Failed ->
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment =
                        androidx.compose.ui.Alignment
                            .CenterHorizontally,
                ) {
                    // The two weighted spacers share the free height, which centres the message
                    // and pushes the retry button to the bottom.
                    Spacer(Modifier.weight(1f))
                    Text("😕", fontSize = 64.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Oups, ça n'a pas marché", color = Duo.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))
                    Text(st.message, color = Duo.textLight, textAlign = TextAlign.Center)
                    Spacer(Modifier.weight(1f))
                    // Retrying reopens the scanner. If the user cancels it, `start` falls back to
                    // the old preview only after a save, and otherwise leaves the screen.
                    DuoButton("Réessayer", ::start, Modifier, Duo.blue, Duo.blueDark)
                }
            is ScanState.Review ->
                if (ref != null) {
                    // In update mode the review only extends `ref.lesson`; the placement form is
                    // not shown.
                    UpdateReviewView(
                        review = st,
                        lessonId = ref.lesson.id,
                        lessonTitle = ref.lesson.title,
                        onRescan = ::start,
                        onSaved = onSaved,
                    )
                } else {
                    // On save each page's sent zones are appended to `doneZones`, growing the list
                    // when needed. For example, from empty, sending [[A],[]] gives [[A],[]]; a
                    // later save of [[],[B]] gives [[A],[B]]. The dialog offering another zone
                    // appears only when pages were scanned; otherwise `onSaved` is called at once.
                    ReviewView(
                        st,
                        onRescan = ::start,
                        onSave = { pseudo ->
                            pendingReplace.forEachIndexed { i, zones ->
                                if (i < doneZones.size) doneZones[i] = doneZones[i] + zones else doneZones.add(zones)
                            }
                            pendingReplace = emptyList()
                            if (scanned != null) info = pseudo else onSaved(pseudo)
                        },
                    )
                }
        }
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable private fun GeneratingView(pages: Int) {
    // Reuses the generic waiting screen with only the image count; both part counters are passed
    // as zero.
    GeneratingScreen(pages = pages, partsDone = 0, partsTotal = 0)
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun ScanChoice(
    icon: String,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // The whole card is the click target through `Surface`'s `onClick`, not only its text.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = androidx.compose.ui.graphics.Color.White,
        border = BorderStroke(2.dp, Duo.blue.copy(alpha = 0.45f)),
        shadowElevation = 4.dp,
    ) {
        // Icon and text side by side, vertically centred on each other.
        Row(
            Modifier.padding(18.dp),
            verticalAlignment =
                androidx.compose.ui.Alignment
                    .CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Large emoji as the card's visual marker.
            Text(icon, fontSize = 44.sp)
            // `weight(1f)` gives the text the width left beside the icon, so long descriptions
            // wrap instead of pushing the card wider.
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Bold title above the lighter explanatory line.
                Text(title, color = Duo.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // Description in the lighter colour and smaller size.
                Text(description, color = Duo.textLight, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Centred emoji, title and optional subtitle used for the scanner-opening state.
 */
@Suppress("ktlint:standard:function-naming")
@Composable private fun Centered(
    emoji: String,
    title: String,
    subtitle: String?,
) {
    // Centred both ways in the full screen with a 24 dp margin.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 64.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, color = Duo.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // The 8 dp gap is added only with a subtitle, so a title-only message stays centred
        // without trailing space.
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = Duo.textLight, textAlign = TextAlign.Center)
        }
    }
}

/** The other copy of [Centered]; the flow uses the one above. */
@Composable
private fun CenteredMessage(emoji: String, title: String, subtitle: String?) {
    // Same centred layout as `Centered`, but the subtitle follows the title with no gap.
    Column(
        Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Emoji at 64 sp as in `Centered`.
        Text(emoji, fontSize = 64.sp)
        Spacer(Modifier.height(12.dp))
        // Title in the same style as `Centered`.
        Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, color = Duo.text, textAlign = TextAlign.Center)
        if (subtitle != null) {
            // Printed right under the title.
            Text(subtitle, color = Duo.textLight, textAlign = TextAlign.Center)
        }
    }
}

// ---------------- Vues ----------------

/** The other copy of [ScanChoice] (a 3D card); the choice screen uses the one above. */
@Composable
private fun ScanChoiceCard(emoji: String, title: String, text: String, onClick: () -> Unit) = Pressable(
    onClick = onClick,
    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    color = Color.White,
    borderColor = Duo.gray,
    shadowColor = Duo.gray,
    contentAlignment = Alignment.CenterStart
) {
    // Emoji, then a fixed 14 dp gap, then a weighted text column that wraps within the card.
    Row(androidx.compose.ui.Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 36.sp)
        Spacer(androidx.compose.ui.Modifier.width(14.dp))
        Column(androidx.compose.ui.Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.ExtraBold, color = Duo.text, fontSize = 18.sp)
            Text(text, color = Duo.textLight, fontSize = 14.sp)
        }
    }
}

// Scan flow: starting a scan, generating a lesson from the scanned pages,
// confirming a theme, and the centered message layout.

private fun start(
    scope: CoroutineScope, state: MutableState<ScanState>, platform: Platform,
    onBack: () -> Unit, doneZones: SnapshotStateList<List<Selection>>, scanned: MutableState<List<ByteArray>?>,
) {
    // Same entry step as the local `start`: Scanning first, so the opening message shows.
    state.value = ScanState.Scanning
    scope.launch {
        val pages = platform.scanner.scan()
        // Unlike the local `start`, an empty or null result always leaves through `onBack`, even
        // after lessons were saved from earlier pages.
        if (!pages.isNullOrEmpty()) {
            scanned.value = pages
            doneZones.clear()
            // One empty entry per page keeps `doneZones` aligned with the pages, so
            // `finishSelection`'s `i < doneZones.size` check finds a slot for every page.
            repeat(pages.size) { doneZones.add(emptyList()) }
            state.value = ScanState.Preview(pages)
        } else onBack()
    }
}

/**
 * Launches generation on the pages and stores the zones sent. The result is a review or a failure
 * message written back into `scanState`.
 */
private fun generate(
    scope: CoroutineScope, doneZonesState: MutableState<List<List<Selection>>>, generator: LessonGenerator,
    ref: LessonRef?, scanState: MutableState<ScanState>, reading: MutableState<Boolean>,
    pages: List<ByteArray>, zones: List<List<Selection>> = emptyList()
) {
    // Records the zones sent with this generation before it starts; `finishSelection` reads them
    // back after the theme is picked.
    doneZonesState.value = zones
    scope.launch {
        // Here Generating is set inside the coroutine, just before the generator is called.
        scanState.value = ScanState.Generating(pages.size)
        scanState.value = try {
            val result = generator.generate(pages, Catalog.subjects, ref?.lesson, reading.value)
            val lesson = result.lesson
            val exercises = lesson.toExercises()
            // A new lesson with no exercises counts as a failure. When completing an existing
            // lesson (`ref` non-null), an empty result still reaches the review.
            if (exercises.isEmpty() && ref == null) {
                ScanState.Failed("L'IA n'a pas réussi à créer d'exercices à partir de ces pages.")
            } else {
                ScanState.Review(lesson, result.scanId, lesson.theoryCards(), exercises)
            }
        } catch (e: Exception) {
            // Any exception becomes Failed, with "Erreur inconnue" when the message is null.
            ScanState.Failed(e.message ?: "Erreur inconnue")
        }
    }
}

/**
 * Clears the pending theme before `onPick`, so whatever waits on `pendingThemeId` stops waiting
 * before the theme is handed on.
 */
private fun confirmTheme(onPick: (String) -> Unit, themeId: String, pendingThemeId: MutableState<String?>) {
    pendingThemeId.value = null
    onPick(themeId)
}

// With zones selected and pages scanned, adds the zones to doneZones and keeps the theme pending;
// otherwise picks the theme directly.
private fun finishSelection(
    onPick: (String) -> Unit, doneZonesState: MutableState<List<List<Selection>>>,
    scanned: MutableState<List<ByteArray>?>, doneZones: SnapshotStateList<List<Selection>>,
    pendingThemeId: MutableState<String?>, themeId: String
) {
    // Zones sent with the last generation, one list per page.
    val zones = doneZonesState.value
    // Defers the pick only when at least one page had drawn zones and pages are scanned; a
    // whole-page generation goes straight to `onPick`.
    if (zones.any { it.isNotEmpty() } && scanned.value != null) {
        // Only indices already present in `doneZones` are merged, so a zone list longer than
        // `doneZones` contributes nothing past its end.
        zones.forEachIndexed { i, zone -> if (i < doneZones.size) doneZones[i] = doneZones[i] + zone }
        pendingThemeId.value = themeId
    } else onPick(themeId)
}

@Composable
private fun GeneratingScreen(pages: Int, partsDone: Int, partsTotal: Int) {
    // Index into `tips`; it only grows, so the messages appear once each in order.
    var tipIndex by remember { mutableIntStateOf(0) }
    // Shows the next tip every 9 seconds until the last one is reached
    LaunchedEffect(Unit) {
        // With six tips the loop makes five 9-second steps: tip 2 at 9 s and the last ("Presque
        // fini !") at 45 s, where it then stays.
        while (tipIndex < tips.lastIndex) {
            delay(9000); tipIndex++
        }
    }
    // Drives the endless bounce of the fox emoji.
    val transition = rememberInfiniteTransition("fox")
    // Goes from 0 to -14 in 700 ms and back (`RepeatMode.Reverse`), so the emoji rises 14 dp and
    // falls again in a 1.4 s cycle.
    val dy by transition.animateFloat(
        initialValue = 0f, targetValue = -14f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "dy",
    )

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The offset is applied in `graphicsLayer` after converting dp to px, so the bounce moves
        // only the drawing and never shifts the layout below.
        Text("🦊", fontSize = 88.sp, modifier = Modifier.graphicsLayer { translationY = dy.dp.toPx() })
        Spacer(Modifier.height(16.dp))
        Text("J'analyse ton cours", color = Duo.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // `pages` is the number of images sent, so a cropped scan can show more "pages" than were
        // photographed.
        Text("$pages page(s) · environ 1 minute", color = Duo.textLight)
        Spacer(Modifier.height(24.dp))
        // Indeterminate spinner; the screen gets no real progress value.
        CircularProgressIndicator(color = Duo.green, strokeWidth = 5.dp)
        Spacer(Modifier.height(20.dp))
        // `tipIndex` never passes `tips.lastIndex`, so this index stays in range.
        Text(
            tips[tipIndex],
            color = Duo.blueDark, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ReviewView(
    review: ScanState.Review,
    onRescan: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The generated lesson is what the form starts from: suggested subject, unit, theme and title.
    val gen = review.generated
    val repo = LocalSync.current
    // Saves run in this scope and are cancelled if the review leaves composition.
    val scope = rememberCoroutineScope()

    // True while a save runs; it disables the save button and changes its label.
    var saving by remember { mutableStateOf(false) }
    // Last save error, or the offline note; cleared when a new save starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Read again on every recomposition; the dropdowns below list these subjects.
    val subjects = Catalog.subjects

    // Editable hierarchy; each level resets when the selection above it changes.
    var subjectId by remember { mutableStateOf(gen.subject.existingId?.takeIf { id -> subjects.any { it.id == id } }) }
    // Prefilled with the generated name, used only when no existing subject is picked.
    var subjectName by remember { mutableStateOf(gen.subject.name) }

    // Null both for "new subject" and for an id no longer in the catalog.
    val subject = subjects.find { it.id == subjectId }
    // Keyed on `subjectId`: picking another subject resets the unit choice and its number and
    // title to the generated values. `unitId` is kept only if the generated unit belongs to the
    // newly selected subject.
    var unitId by remember(subjectId) { mutableStateOf(gen.unit.existingId?.takeIf { id -> subject?.units?.any { it.id == id } == true }) }
    // Kept as text so the field can hold any typing; `canValidate` parses it.
    var unitNumber by remember(subjectId) { mutableStateOf(gen.unit.number.toString()) }
    // Reset with the subject like the other unit fields.
    var unitTitle by remember(subjectId) { mutableStateOf(gen.unit.title) }

    // The unit whose themes feed the theme picker; null when a new unit is chosen.
    val unit = subject?.units?.find { it.id == unitId }
    // Keyed on `unitId`, so changing the unit resets the theme to the generated one, kept only if
    // it exists in that unit.
    var themeId by remember(unitId) { mutableStateOf(gen.theme.existingId?.takeIf { id -> unit?.themes?.any { it.id == id } == true }) }
    // The generated theme name is restored whenever the unit changes.
    var themeName by remember(unitId) { mutableStateOf(gen.theme.name) }

    // Non-null only for an existing theme; it drives the lesson picker below.
    val theme = unit?.themes?.find { it.id == themeId }
    // Starts null (a new lesson) each time the theme changes, so an existing lesson of another
    // theme can never stay selected.
    var themeTitle by remember(themeId) { mutableStateOf<String?>(null) }
    // Not keyed, so a typed title survives changes of subject, unit or theme.
    var lessonTitle by remember { mutableStateOf(gen.lessonTitle) }

    // Each level needs an existing choice or enough to create one. For example, a new subject
    // named "Anglais" with unit number "2a" fails, since "2a".toIntOrNull() is null, and the save
    // button stays disabled.
    val canValidate = (subjectId != null || subjectName.isNotBlank()) &&
        (unitId != null || unitNumber.toIntOrNull() != null) &&
        (themeId != null || themeName.isNotBlank()) &&
        (themeTitle != null || lessonTitle.isNotBlank())

    // Scrolling form on top, fixed buttons below.
    Column(Modifier.fillMaxSize()) {
        // `weight(1f)` gives the form the leftover height, so the buttons stay visible however
        // long it is.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
            // Shows the generated title even after the user edits the title field.
            Text("📝 ${gen.lessonTitle}", style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold))

            // The recognised-subject line appears only when an existing subject is selected.
            if (subject != null) {
                Text("✅ Matière reconnue : ${subject.name}", color = Duo.greenDark, fontWeight = FontWeight.ExtraBold)
                Text("→ ${gen.lessonTitle}", color = Duo.gray)
            } else {
                // Without a known subject the title line is shown alone.
                Text("✅ ${gen.lessonTitle}", color = Duo.greenDark, fontWeight = FontWeight.ExtraBold)
            }

            // Marks that saving will create a subject.
            if (subject == null) {
                Text("➕ Nouvelle matière détectée", color = Duo.yellowDark, modifier = Modifier.padding(top = 10.dp))
            }

            // Subject picker
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Subject dropdown; the sibling name column appears only for a new subject.
                Column(Modifier.weight(1f)) {
                    Text("Matière existante")
                    // The empty key stands for "new"; `onSelect` turns it back into a null id.
                    DropdownPicker(
                        options = listOf("" to "Nouvelle matière…") +
                            subjects.map { it.id to "${it.emoji} ${it.name}" },
                        selected = subjectId ?: "",
                        onSelect = { subjectId = it.ifEmpty { null } },
                    )
                }
                // The name field appears only for a new subject and is sent only in that case.
                if (subjectId == null) {
                    Column(Modifier.weight(1f)) {
                        Text("Nom de la matière")
                        DuoTextField(value = subjectName, onValueChange = { subjectName = it }, placeholder = "Anglais hauts")
                    }
                }
            }

            // Unit row: a dropdown under an existing subject, number and title fields otherwise.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Under an existing subject only the dropdown is shown. Choosing "Nouvelle unité…"
                // there keeps the generated number and title, which are sent as the new unit.
                if (subject != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Séquence / unité")
                        DropdownPicker(
                            options = listOf("" to "Nouvelle unité…") + subject.units.map { it.id to it.title },
                            selected = unitId ?: "",
                            onSelect = { unitId = it.ifEmpty { null } },
                        )
                    }
                } else {
                    // The narrow column holds the unit number and the wider one the title.
                    Column(Modifier.weight(0.4f)) {
                        Text("N° unité")
                        // The number keyboard does not filter pasted text; a non-numeric value
                        // only disables saving through `canValidate`.
                        DuoTextField(value = unitNumber, onValueChange = { unitNumber = it }, placeholder = "2", type = KeyboardType.Number)
                    }
                    // Title field for the new unit, beside the number.
                    Column(Modifier.weight(1f)) {
                        Text("Nom de l'unité")
                        // Sent as `newUnitTitle` only while no existing unit is selected.
                        DuoTextField(value = unitTitle, onValueChange = { unitTitle = it }, placeholder = "Unité 2")
                    }
                }
            }

            // Theme row: a dropdown when the unit exists, a name field when it is new.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A new unit has no themes, so only the name field can apply.
                if (unit != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Thème")
                        // The empty key again means "new theme".
                        DropdownPicker(
                            options = listOf("" to "Nouveau thème…") + unit.themes.map { it.id to it.name },
                            selected = themeId ?: "",
                            onSelect = { themeId = it.ifEmpty { null } },
                        )
                    }
                } else {
                    // Name of the theme to create; it must not be blank for saving.
                    Column(Modifier.weight(1f)) {
                        Text("Nom du thème")
                        // Sent as `newThemeName` only while no existing theme is selected.
                        DuoTextField(value = themeName, onValueChange = { themeName = it }, placeholder = "Le verbe être")
                    }
                }
            }

            // Lesson row: pick an existing lesson of the theme to extend, or name a new one.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only an existing theme has lessons to list.
                if (theme != null) {
                    Column(Modifier.weight(1f)) {
                        Text("Leçon existante du thème")
                        // The key stored in `themeTitle` is the lesson's id, not its title.
                        DropdownPicker(
                            options = listOf("" to "Nouvelle leçon…") + theme.lessons.map { it.id to it.title },
                            selected = themeTitle ?: "",
                            onSelect = { themeTitle = it.ifEmpty { null } },
                        )
                    }
                } else {
                    // Title of the lesson to create when no existing theme is chosen.
                    Column(Modifier.weight(1f)) {
                        Text("Leçon")
                        // The placeholder repeats the generated title, which is also the fallback
                        // if the field is left blank.
                        DuoTextField(value = lessonTitle, onValueChange = { lessonTitle = it }, placeholder = gen.lessonTitle)
                    }
                }
            }
        }
        // Bottom bar: error line, save button and rescan button.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows a failure, or the offline note, above the buttons.
            if (error != null) Text("⚠️ $error", color = Duo.redDark, fontWeight = FontWeight.Bold)
            // Disabled while saving or while a required level is missing.
            DuoButton(
                text = if (saving) "Enregistrement…" else "Enregistrer la leçon",
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // Any failure of the save lands in the catch below and leaves the user on
                        // the form.
                        try {
                            // Copied once into a local so the checks below use one stable value.
                            val themeLessonTitle = themeTitle
                            // Extending an existing lesson sends no new title. Otherwise the typed
                            // title is used, then the generated one if it is blank, and null if
                            // both are blank (which `placement` turns into an empty string).
                            val newLessonTitle = if (themeLessonTitle != null) {
                                null
                            } else {
                                lessonTitle.ifBlank { gen.lessonTitle }.ifBlank { null }
                            }
                            // The repository returns a string that is passed to `onSave`; the
                            // screen stores it for the dialog, then gives it to `onSaved`.
                            val lesson = repo.saveLesson(
                                skill = parseSkill(gen.lessonSkill),
                                theory = review.theory,
                                exercises = review.exercises,
                                coverScanId = review.scanId,
                                placement = ResolvedHierarchy(
                                    subjectId = subjectId,
                                    newSubjectName = if (subjectId == null) subjectName else null,
                                    unitId = unitId,
                                    newUnitNumber = if (unitId == null) unitNumber.toIntOrNull() else null,
                                    newUnitTitle = if (unitId == null) unitTitle else null,
                                    themeId = themeId,
                                    newThemeName = if (themeId == null) themeName else null,
                                    themeLessonTitle = themeLessonTitle,
                                    newLessonTitle = newLessonTitle,
                                ).placement(gen),
                            )
                            // Offline is not a failure: the note is set, but `onSave` is still
                            // called and the flow moves on.
                            if (repo.status == SyncStatus.Offline) {
                                error = "(hors ligne — enregistré localement)"
                            }
                            onSave(lesson)
                        } catch (e: Exception) {
                            // The save error is shown under the form and the form stays editable.
                            error = "Erreur : ${e.message}"
                        } finally {
                            // Runs on success and failure alike, so the button is enabled again
                            // either way.
                            saving = false
                        }
                    }
                },
                enabled = canValidate && !saving,
            )
            // Reopens the scanner; the lesson in review is dropped unsaved.
            DuoButton(
                text = "Scanner à nouveau",
                onClick = onRescan,
                color = Color.White,
                textColor = Duo.gray,
                borderColor = Duo.blue,
                shadowColor = Duo.gray,
            )
        }
    }
}

/**
 * Où ranger la leçon relue : à chaque niveau, l'id d'un élément existant, sinon (id null) de quoi le créer ;
 * [themeLessonTitle] est l'id de la leçon existante à compléter.
 */
private data class ResolvedHierarchy(
    val subjectId: String?,
    val newSubjectName: String?,
    val unitId: String?,
    val newUnitNumber: Int?,
    val newUnitTitle: String?,
    val themeId: String?,
    val newThemeName: String?,
    val themeLessonTitle: String?,
    val newLessonTitle: String?,
) {
    /** The [Placement] the repository files the lesson by; a new subject and theme take the generated look. */
    fun placement(gen: GeneratedLesson) = Placement(
        subjectId = subjectId,
        newSubjectName = newSubjectName.orEmpty(),
        newSubjectEmoji = gen.subject.emoji,
        newSubjectLanguage = gen.subject.language,
        newSubjectUnitLabel = gen.subject.unitLabel,
        unitId = unitId,
        newUnitNumber = newUnitNumber ?: 1,
        newUnitTitle = newUnitTitle.orEmpty(),
        themeId = themeId,
        newThemeName = newThemeName.orEmpty(),
        newThemeEmoji = gen.theme.emoji,
        lessonTitle = newLessonTitle.orEmpty(),
        appendToLessonId = themeLessonTitle,
    )
}

/** Liste déroulante : [options] associe une clé à son libellé ; [selected] est la clé choisie. */
@Composable
private fun DropdownPicker(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Whether the menu is showing; it closes on dismiss or after a pick.
    var open by remember { mutableStateOf(false) }
    // `DropdownMenu` anchors to this `Box`, so the menu opens at the picker field.
    Box {
        // The pressable field opens the menu; the field itself changes nothing.
        Pressable(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            borderColor = Duo.gray,
            shape = RoundedCornerShape(12.dp),
            depth = 3.dp,
            contentAlignment = Alignment.CenterStart,
        ) {
            // Shows the label whose key equals `selected`; with no match only " ▾" is shown.
            Text(
                "${options.firstOrNull { it.first == selected }?.second.orEmpty()} ▾",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = Duo.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
        // Tapping outside closes the menu without changing the selection.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = Color.White) {
            // Each item closes the menu first, then reports its key; "" means the "new…" entry.
            options.forEach { (key, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect(key) })
            }
        }
    }
}

/** Champ de saisie d'une ligne ; [placeholder] s'affiche tant qu'il est vide. */
@Composable
private fun DuoTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, type: KeyboardType = KeyboardType.Text) {
    // Single line with the chosen keyboard; the placeholder disappears once text is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder) },
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/**
 * Placement form built from chips: each level writes into the `MutableState` passed by the caller,
 * and the generated content is shown at the end.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewContent(
    subject: Subject?,
    lesson: GeneratedLesson,
    themeName: MutableState<String>,
    list: List<Subject>,
    subjectId: MutableState<String?>,
    subjectName: MutableState<String>,
    unitId: MutableState<String?>,
    unitNumber: MutableState<String>,
    unitTitle: MutableState<String>,
    unit: CourseUnit?,
    themeId: MutableState<String?>,
    lessonId: MutableState<String?>,
    theme: CourseTheme?,
    lessonTitle: MutableState<String>,
    review: ScanState.Review,
) {
    // Heading above the placement choices.
    Text("✨ Leçon générée !", color = Duo.greenDark, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    Text("Vérifie où la ranger, puis enregistre-la.", color = Duo.textLight)

    // Labels are shown upper-case by `FieldLabel`.
    FieldLabel("Matière")
    // Chips wrap onto several lines when subjects do not fit one row.
    ChoiceRow {
        // A chip is selected when its id equals `subjectId`; tapping it stores that id.
        list.forEach { s -> Choice("${s.emoji} ${s.name}", subjectId.value == s.id) { subjectId.value = s.id } }
        // "＋ Nouvelle" is selected whenever `subjectId` is null, which also makes the name field
        // below appear.
        Choice("＋ Nouvelle", subjectId.value == null) { subjectId.value = null }
    }
    // The name field is shown only while creating a subject.
    if (subjectId.value == null)
        // Writes straight into the caller's state.
        TextInput(subjectName.value, { subjectName.value = it }, "Nom de la matière")

    // Falls back to the generated lesson's subject label.
    val levelLabel = subject?.unitLabel ?: lesson.subject.unitLabel
    // Uses the existing subject's unit label, or the generated one when the subject is new.
    FieldLabel(levelLabel)
    // Unit chips of the selected subject, followed by the "new" chip.
    ChoiceRow {
        // A new subject has no units, so only "＋ Nouvelle" shows.
        subject?.units?.forEach { u ->
            Choice("${subject.unitLabel} ${u.number}", unitId.value == u.id) { unitId.value = u.id }
        }
        // Null `unitId` means create a unit from the number and title below.
        Choice("＋ Nouvelle", unitId.value == null) { unitId.value = null }
    }
    // Number and title fields are shown only for a new unit.
    if (unitId.value == null) {
        // Number and title side by side, aligned on their tops.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keeps digits only, so "2a" becomes "2" and the number always parses, except when it
            // is empty.
            TextInput(
                unitNumber.value, { unitNumber.value = it.filter(Char::isDigit) }, "N°",
                Modifier.width(90.dp), keyboardType = KeyboardType.Number,
            )
            // The optional title takes the remaining width.
            TextInput(unitTitle.value, { unitTitle.value = it }, "Titre (facultatif)", Modifier.weight(1f))
        }
    }

    // Theme chips come from the selected unit; a new unit offers only "＋ Nouveau".
    FieldLabel("Thème")
    // Chips wrap like the other rows.
    ChoiceRow {
        // Shows each theme with its emoji.
        unit?.themes?.forEach { t ->
            Choice("${t.emoji} ${t.name}", themeId.value == t.id) { themeId.value = t.id }
        }
        // Null `themeId` means a new theme named by the field below.
        Choice("＋ Nouveau", themeId.value == null) { themeId.value = null }
    }
    // The name field is shown only for a new theme.
    if (themeId.value == null)
        // Writes straight into the caller's state.
        TextInput(themeName.value, { themeName.value = it }, "Nom du thème")

    // Lesson chips: new, or "Compléter" for each lesson of the selected theme.
    FieldLabel("Leçon")
    // The "new lesson" chip comes first, before the existing lessons.
    ChoiceRow {
        // Null `lessonId` means create a lesson with the title below.
        Choice("＋ Nouvelle leçon", lessonId.value == null) { lessonId.value = null }
        // Each chip offers to extend that lesson.
        theme?.lessons?.forEach { l ->
            Choice("Compléter « ${l.title} »", lessonId.value == l.id) { lessonId.value = l.id }
        }
    }
    // The title field is shown only when creating a lesson.
    if (lessonId.value == null)
        // Writes straight into the caller's state.
        TextInput(lessonTitle.value, { lessonTitle.value = it }, "Titre de la leçon")

    // Section heading for the generated material.
    FieldLabel("Contenu")
    // White rounded card with a grey border around the content.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(2.dp, Duo.gray, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        // Shows the theory cards and exercises that will be saved.
        GeneratedContent(review.theory, review.exercises)
    }
    // Bottom space after the content card.
    Spacer(Modifier.height(16.dp))
}

// Builds the placement from the review form and saves it in the background.
private fun confirmPlacement(
    scope: CoroutineScope,
    repository: SyncRepository,
    review: ScanState.Review,
    family: Family,
    lesson: GeneratedLesson,
    notesState: MutableState<String>,
    titleState: MutableState<String>,
    topicState: MutableState<String>,
    countState: MutableState<String>,
    detailState: MutableState<String>,
    hintState: MutableState<String>,
    extraState: MutableState<String>,
    referenceState: MutableState<String>,
    commentState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onDone: (Placement) -> Unit,
): Unit {
    // Empty ids become null ("create new") and names are trimmed. A blank generated unit label
    // becomes "Unit", and a new unit number falls back to 1. A new subject is linked to the
    // current child only when the family has more than one child.
    val placement = Placement(
        subjectId = titleState.value.ifEmpty { null },
        newSubjectName = notesState.value.trim(),
        newSubjectEmoji = lesson.subject.emoji,
        newSubjectLanguage = lesson.subject.language,
        newSubjectUnitLabel = lesson.subject.unitLabel.ifBlank { "Unit" },
        newSubjectChildIds = if (family.children.size > 1) listOf(family.currentChild?.id ?: family.currentChildId) else emptyList(),
        unitId = topicState.value.ifEmpty { null },
        newUnitNumber = countState.value.toIntOrNull() ?: 1,
        newUnitTitle = detailState.value.trim(),
        themeId = hintState.value.ifEmpty { null },
        newThemeName = extraState.value.trim(),
        newThemeEmoji = lesson.theme.emoji,
        appendToLessonId = referenceState.value.ifEmpty { null },
        lessonTitle = commentState.value.trim(),
    )
    // Set before the coroutine starts, so the UI shows the saving state at once.
    submittingState.value = true
    // Clears the previous error when a new attempt starts.
    errorState.value = null
    // The save runs after this function returns; results come back through the state setters.
    scope.launch {
        // The setters write into the given `MutableState`s, so the form sees progress and errors;
        // `onDone` receives the placement built above.
        submitReview(
            onDone = onDone,
            repository = repository,
            placement = placement,
            lesson = lesson,
            review = review,
            errorState = errorState,
            submittingState = submittingState,
        )
    }
}

/** Saves the reviewed lesson where [placement] files it (saveReviewLesson); [onDone] then gets the placement. */
private suspend fun submitReview(
    onDone: (Placement) -> Unit,
    repository: SyncRepository,
    placement: Placement,
    lesson: GeneratedLesson,
    review: ScanState.Review,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
) = saveReviewLesson(
    sync = repository,
    placement = placement,
    gen = lesson,
    review = review,
    setSaving = { submittingState.value = it },
    setSaveError = { errorState.value = it },
    onSaved = { onDone(placement) },
)

@Composable
private fun FieldLabel(text: String) {
    // Label shown upper-case with a top margin that separates the form's sections.
    Text(
        text = text.uppercase(),
        color = Duo.textLight,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(content: @Composable FlowRowScope.() -> Unit) {
    // Wraps chips onto new lines, with 8 dp gaps both ways.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips take the blue fill, border and shadow; others stay white with grey.
    Pressable(
        onClick = onClick,
        modifier = Modifier.height(46.dp),
        color = if (selected) Duo.blueLight else Color.White,
        borderColor = if (selected) Duo.blueSoft else Duo.gray,
        shadowColor = if (selected) Duo.blueSoft else Duo.gray,
        shape = RoundedCornerShape(12.dp),
        depth = 3.dp,
    ) {
        // Label colour follows the selection as well.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp),
            color = if (selected) Duo.blueDark else Duo.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun TextInput(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The caller's modifier comes first, and the 8 dp top padding is always added after it.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.padding(top = 8.dp),
        singleLine = true,
        label = { Text(label) },
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * Review for completing an existing lesson. It shows what generation added and, on confirmation,
 * extends that lesson with the new theory, exercises and scan.
 */
@Composable
private fun UpdateReviewView(review: ScanState.Review, lessonId: String, lessonTitle: String, onRescan: () -> Unit, onSaved: (String) -> Unit) {
    // Repository whose `extendLesson` stores the additions.
    val repo = LocalSync.current
    val scope = rememberCoroutineScope()
    // Stays true after success; only a failure resets it.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // True when generation found neither theory nor exercises; the screen then only offers to link
    // the photos.
    val nothingNew = review.theory.isEmpty() && review.exercises.isEmpty()

    // Scrolling summary on top, fixed buttons below.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The weighted scroll area keeps the buttons visible.
        ScrollColumn(Modifier.weight(1f), Modifier.padding(horizontal = 20.dp)) {
            // Headline switches between "nothing new" and "content added".
            Text(if (nothingNew) "✅ Rien de nouveau" else "✨ Contenu ajouté !",
                color = Duo.GreenDark, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            // Names the target lesson in either case.
            Text(
                if (nothingNew) "La leçon « $lessonTitle » couvre déjà tout ce qui est sur ces pages. Les photos vont lui être reliées."
                else "L'IA a trouvé des notions qui manquaient dans « $lessonTitle ».",
                color = Duo.TextLight
            )
            // The content card is shown only when something new was generated.
            if (!nothingNew) {
                Spacer(Modifier.height(16.dp))
                // Same card style as the placement review.
                Column(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
                        .border(2.dp, Duo.Gray, RoundedCornerShape(16.dp)).padding(16.dp)
                ) {
                    // Third argument set to true for this update view.
                    GeneratedContent(review.theory, review.exercises, true)
                }
            }
            // Bottom space in the scroll area.
            Spacer(Modifier.height(16.dp))
        }

        // Error line and two buttons at the bottom.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shown after a failed attempt.
            error?.let { Text("⚠️ $it", color = Duo.RedDark, fontWeight = FontWeight.Bold) }
            // Label shows the saving state first, then the "link photos" wording when nothing is
            // new.
            DuoButton(
                when {
                    // Shown while the save is running.
                    saving -> "Enregistrement…"
                    // Nothing to add, only the photos to attach.
                    nothingNew -> "Relier les photos"
                    else -> "Ajouter à la leçon"
                },
                onClick = {
                    saving = true
                    error = null
                    scope.launch {
                        // On success the string returned by `extendLesson` goes to `onSaved`, and
                        // `saving` stays true so the button cannot fire twice.
                        runCatching {
                            // Same test as nothingNew: when nothing was found, no content is
                            // added, but the photos are still linked below.
                            // Runs inside runCatching, so an upload failure shows the error and
                            // onSaved is not called.
                            val themeId = repo.extendLesson(
                                lessonId = lessonId,
                                extraTheory = review.theory,
                                extraExercises = review.exercises,
                                coverScanId = review.scanId,
                            )
                            // Reached only if `extendLesson` did not throw.
                            onSaved(themeId)
                        }.onFailure {
                            // Re-enables the button so the user can try again.
                            saving = false
                            // Shows the failure's message to the user.
                            error = "Échec de l'enregistrement : ${it.message}"
                        }
                    }
                },
                enabled = !saving
            )
            // Reopens the scanner and drops this result.
            DuoButton(
                "Scanner à nouveau", onRescan, color = Color.White, shadowColor = Duo.Gray,
                textColor = Duo.Blue, borderColor = Duo.Gray
            )
        }
    }
}

@Composable
private fun PagesPreview(
    pages: List<ByteArray>,
    selected: List<List<Selection>>,
    onScanMore: () -> Unit,
    onGenerate: (List<ByteArray>, List<List<Selection>>) -> Unit,
) {
    // Scanner used both for the crop probe and for the crops in `applySelections`.
    val scanner = LocalPlatform.current.scanner
    // Sélection par page. Vide = page entière.
    val selections = remember(pages) { mutableStateListOf<List<Selection>>().apply { pages.forEach { add(emptyList()) } } }
    // Probes cropping once per page list with the full-page rectangle (0,0)-(1,1): a non-null
    // result means the platform can crop, so drawing is allowed. `pages.first()` needs a non-empty
    // list, which `start` guarantees.
    val canCrop = remember(pages) { scanner.crop(pages.first(), 0f, 0f, 1f, 1f) != null }
    // Scrolling pages on top, action buttons below.
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // The scroll area takes all height left by the buttons.
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Full drawing instructions only when cropping works; otherwise just a check-the-scan
            // prompt.
            Text(
                if (canCrop) "Vérifie le scan. Pour ne garder qu'une partie d'une page, trace un rectangle du doigt autour (✕ pour l'enlever et la retracer). Envoie une partie, crée sa leçon, puis reviens ici pour la partie suivante (les parties déjà faites sont en vert)."
                else "Vérifie le scan avant de l'envoyer.",
                color = Duo.text, fontSize = 15.sp
            )
            // Each header counts that page's zones, for example "Page 2 · 3 zone(s)", or says
            // "page entière" when none are drawn.
            pages.forEachIndexed { index, page ->
                Text(
                    "Page ${index + 1}${if (selections[index].isNotEmpty()) " · ${selections[index].size} zone(s)" else " · page entière"}",
                    color = Duo.textLight,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                )
                // `done` uses `getOrNull` because saved zones may cover fewer pages than were
                // scanned; missing pages draw nothing in cyan.
                SelectablePage(
                    page = page,
                    zones = selections[index],
                    done = selected.getOrNull(index) ?: emptyList(),
                    enabled = canCrop,
                    onSelect = { s -> selections[index] = selections[index] + s },
                    onRemove = { i -> selections[index] = selections[index].filterIndexed { j, _ -> j != i } }
                )
                // The reset link appears only once the page has at least one zone.
                if (selections[index].isNotEmpty()) {
                    // Row holding the "Toute la page" link.
                    Row {
                        // Clearing the list sends the whole page again.
                        Text(
                            "↺ Toute la page",
                            color = Duo.blueDark,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { selections[index] = emptyList() }
                                .padding(6.dp)
                        )
                    }
                }
            }
        }
        // Fixed actions under the page list.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Crops, then hands the images and zone lists up to `generate`.
            DuoButton("🤖  Envoyer à l'IA",
                onClick = { applySelections(selections, onGenerate, pages, scanner) },
                color = Duo.green, shadowColor = Duo.greenDark)
            // Opens the scanner again; any zones drawn here are lost.
            DuoButton("📷  Refaire le scan", onClick = onScanMore,
                color = Color.White, shadowColor = Duo.gray,
                textColor = Duo.text, borderColor = Duo.gray)
        }
    }
}

/** The other copy of [PagesPreview]: one page, its zones sent with all the pages; the flow uses the one above. */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun SinglePagePreview(
    pages: List<ByteArray>,
    selected: List<List<Selection>>,
    onScanMore: () -> Unit,
    onGenerate: (List<ByteArray>, List<Selection>) -> Unit,
) {
    // The page shown, the first one to begin with. It resets whenever the pages or the saved zones
    // change, and it picks both the page shown and the saved zones highlighted on it; [zones] holds
    // the zones drawn on it since.
    val current = remember(pages, selected) { mutableStateOf(0) }
    // Zones drawn on the shown page, reset with `current`.
    val zones = remember(pages, selected) { mutableStateOf(emptyList<Selection>()) }
    // Page counter, the page, then the two actions.
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One-based page counter, e.g. "Page 1 / 3".
        Text(
            "Page ${current.value + 1} / ${pages.size}",
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Duo.text,
        )
        // Drawing is always enabled here, whatever the scanner's cropping ability.
        SelectablePage(
            page = pages[current.value],
            zones = zones.value,
            done = selected.getOrElse(current.value) { emptyList() },
            enabled = true,
            onSelect = { zones.value = zones.value + it },
            onRemove = { i -> zones.value = zones.value.filterIndexed { j, _ -> j != i } },
        )
        // Two equal-width buttons.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment =
                androidx.compose.ui.Alignment
                    .CenterVertically,
        ) {
            // Opens the scanner for another part.
            DuoButton("+ Scanner une autre zone du cours", onClick = onScanMore, modifier = Modifier.weight(1f))
            // Sends every page together with the zones of the shown page only.
            DuoButton(
                "C'est bon !",
                onClick = { onGenerate(pages, zones.value) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Applique les sélections (recadrages) page par page puis remonte le tout. */
private fun applySelections(
    selections: SnapshotStateList<List<Selection>>,
    onResult: (List<ByteArray>, List<List<Selection>>) -> Unit,
    pages: List<ByteArray>,
    scanner: DocumentScanner
) {
    // When no page has a selection, every page passes through unchanged; once any page has one, a
    // page with an empty list still goes whole ("page entière").
    val any = selections.any { it.isNotEmpty() }
    // Collects the images in page order, crops first within each page.
    val out = mutableListOf<ByteArray>()
    // Example with pages p1 and p2 and selections [[a,b],[]]: `any` is true, so `out` =
    // [crop(p1,a), crop(p1,b), p2]. With [[],[]] it is just [p1, p2].
    pages.forEachIndexed { index, page ->
        if (!any || selections[index].isEmpty()) { out += page; return@forEachIndexed }
        for (selection in selections[index]) {
            // If a crop returns null, the whole page is sent in its place, so every zone still
            // yields one image.
            out += scanner.crop(page, selection.left, selection.top, selection.right, selection.bottom) ?: page
        }
    }
    // `toList` copies the snapshot list, so later edits in the preview do not change the zones
    // stored for this generation.
    onResult(out, selections.toList())
}

/**
 * One scanned page with drag-to-select rectangles. Saved zones are drawn in cyan, current zones in
 * blue with numbers and × buttons, and the zone being dragged in yellow.
 */
@Composable
private fun SelectablePage(
    page: ByteArray,
    zones: List<Selection>,
    done: List<Selection>,
    enabled: Boolean,
    onSelect: (Selection) -> Unit,
    onRemove: (Int) -> Unit
) {
    // Aspect ratio of the loaded image, reset when the page changes.
    val ratio = remember(page) { mutableStateOf<Float?>(null) }
    // Where the current drag began, in pixels of the box.
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    // Rectangle being dragged, in 0..1 fractions; null when no drag is in progress.
    val drawing = remember { mutableStateOf<Selection?>(null) }
    // Until the image reports its size the box uses a 0.7 width-to-height ratio; after that the
    // box matches the image, so fractions of the box are fractions of the image.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(ratio.value ?: 0.7f)
        .clip(RoundedCornerShape(12.dp)).border(2.dp, Duo.gray, RoundedCornerShape(12.dp))
        .then(if (enabled) Modifier.pointerInput(page) {
            // `size` is the box size in pixels. For example, a drag from (100,200) to (400,500) in
            // a 1000×1400 box gives left 0.1, top ≈0.143, right 0.4, bottom ≈0.357, clamped to
            // 0..1. On release a rectangle narrower than 5% or shorter than 3% of the page is
            // dropped.
            detectDragGestures(
                onDragStart = { offset -> dragStart.value = offset; drawing.value = null },
                onDragEnd = {
                    val current = drawing.value
                    // Ignore selections that are too small to be meaningful
                    val saved = current?.takeIf { it.right - it.left > 0.05f && it.bottom - it.top > 0.03f }
                    if (saved != null) onSelect(saved)
                    drawing.value = null
                },
                onDrag = { change, _ ->
                    val start = dragStart.value ?: return@detectDragGestures
                    val point = change.position
                    // Normalised rectangle between the drag start and the current pointer position
                    drawing.value = Selection(
                        (minOf(start.x, point.x) / size.width).coerceIn(0f, 1f),
                        (minOf(start.y, point.y) / size.height).coerceIn(0f, 1f),
                        (maxOf(start.x, point.x) / size.width).coerceIn(0f, 1f),
                        (maxOf(start.y, point.y) / size.height).coerceIn(0f, 1f)
                    )
                }
            )
        } else Modifier)) {
        // `FillBounds` stretches the image over the whole box, and the ratio set here makes the
        // box match it, so the crop fractions line up with the image.
        ZoomableImage(page, onSizeKnown = { width, height -> ratio.value = width.toFloat() / height })
        // Shared by every zone label drawn on this page.
        val measurer = rememberTextMeasurer()
        // Overlay drawn over the image, the size of the box.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Box width and height in pixels; every fraction is scaled by them.
            val w = size.width
            val h = size.height
            // Outline only, 5 px, with no fill and no label; used for saved zones and the draft.
            fun draw(selection: Selection, color: Color) = drawRect(color,
                topLeft = Offset(selection.left * w, selection.top * h),
                size = Size((selection.right - selection.left) * w, (selection.bottom - selection.top) * h),
                style = Stroke(width = 5f))
            // Saved zones go first, so current zones and the draft paint over them.
            done.forEach { draw(it, Duo.cyan) }
            // Numérotation 1, 2, 3… des rectangles en cours ; le brouillon n'a pas
            // d'étiquette, les rectangles verts non plus.
            zones.forEachIndexed { index, z ->
                drawZone(z, Duo.Blue, label = "${index + 1}", measurer = measurer)
            }
            // The draft is drawn last, on top of everything.
            drawing.value?.let { draw(it, Duo.yellow) }
        }
        // Each zone's × sits at the top right corner of that zone.
        zones.forEachIndexed { index, z ->
            Box(modifier = Modifier.offset(x = maxWidth * z.right - 34.dp, y = maxHeight * z.top + 4.dp).size(30.dp)
                .clip(RoundedCornerShape(15.dp)).background(Duo.red)
                .clickable { onRemove(index) }, contentAlignment = Alignment.Center) {
                // Tapping the × removes that zone by its index in `zones`.
                Text("×", color = Duo.white, fontWeight = FontWeight.Black)
            }
        }
    }
}

/** The other copy of [SelectablePage] (zones numbered, drawn with [drawZone]); the flow uses the one above. */
@Composable
private fun NumberedSelectablePage(
    page: ByteArray,
    zones: List<Selection>,
    current: List<Selection>,
    selecting: Boolean,
    onSelect: (Selection) -> Unit,
    onRemove: (Int) -> Unit,
) {
    // Ratio de la page (largeur/hauteur de l'image), une fois l'image chargée.
    var ratio by remember { mutableStateOf(0f) }
    // Drag start in pixels; it is overwritten at each new drag.
    var start by remember { mutableStateOf(Offset.Zero) }
    // Draft rectangle in fractions, drawn after the current zones.
    var pending by remember { mutableStateOf<Selection?>(null) }

    // No aspect ratio is applied until the image has reported a positive ratio.
    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .then(if (ratio > 0f) Modifier.aspectRatio(ratio) else Modifier)
            .pointerInput(selecting) {
                // The gesture block is keyed on `selecting`, so switching it off restarts the
                // block and returns here without listening.
                if (!selecting) return@pointerInput
                // Tracé du rectangle, en fractions (0..1) de la page.
                detectDragGestures(
                    onDragStart = { local ->
                        start = local
                    },
                    onDrag = { change, _ ->
                        val p = size.toSize()
                        val end = change.position
                        pending = Selection(
                            left = minOf(start.x, end.x) / p.width,
                            top = minOf(start.y, end.y) / p.height,
                            right = maxOf(start.x, end.x) / p.width,
                            bottom = maxOf(start.y, end.y) / p.height,
                        )
                    },
                )
            },
    ) {
        // Reports the ratio only when the height is positive, avoiding a division by zero.
        AsyncImage(
            model = page,
            contentDescription = "Page scannée",
            modifier = Modifier.fillMaxSize(),
            onSuccess = { state ->
                val size = state.painter.intrinsicSize
                if (size.height > 0f) ratio = size.width / size.height
            },
            contentScale = ContentScale.FillBounds,
        )
        // Les rectangles en cours, suivis du brouillon en cours de tracé s'il existe :
        // dessinés en bleu. Les rectangles déjà validés sont en vert.
        val allZones = current + listOfNotNull(pending)
        // Shared by the labels drawn on this page.
        val measurer = rememberTextMeasurer()
        // Overlay sized like the page.
        Canvas(Modifier.fillMaxSize()) {
            // Saved zones in green with no label, under the others.
            zones.forEach { z ->
                drawZone(z, Duo.Green, label = null, measurer = measurer)
            }
            // Numérotation 1, 2, 3… des rectangles en cours ; le brouillon n'a pas
            // d'étiquette, les rectangles verts non plus.
            allZones.forEachIndexed { index, z ->
                drawZone(z, Duo.Blue, label = if (index < current.size) "${index + 1}" else null, measurer = measurer)
            }
        }
        // Bouton « ✕ » en haut à droite de chaque rectangle en cours : un clic l'enlève.
        current.forEachIndexed { index, z ->
            Box(
                Modifier
                    .offset(x = maxWidth * z.right - 30.dp, y = maxHeight * z.top + 4.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Duo.Blue)
                    .clickable { onRemove(index) },
                contentAlignment = Alignment.Center,
            ) {
                // Tapping the ✕ removes the zone at that index of `current`.
                Text("✕", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Trace un rectangle de sélection (fond translucide, bordures et étiquette
 * éventuelle en haut à gauche). Les coordonnées sont relatives à la taille du
 * Canvas : le rectangle suit donc la mise à l'échelle de la page.
 */
private fun DrawScope.drawZone(
    z: Selection,
    color: Color,
    label: String?,
    measurer: TextMeasurer,
) {
    // Fractions become pixels: a zone (0.1, 0.2, 0.5, 0.6) on an 800×1000 canvas gives top-left
    // (80, 200) and size 320×400.
    val left = z.left * size.width
    val top = z.top * size.height
    val w = (z.right - z.left) * size.width
    val h = (z.bottom - z.top) * size.height
    val topLeft = Offset(left, top)
    val rectSize = Size(w, h)
    // A 15% translucent fill comes first, so the 6 px outline drawn next stays fully visible over
    // it.
    drawRect(color = color.copy(alpha = 0.15f), topLeft = topLeft, size = rectSize)
    drawRect(
        color = color,
        topLeft = topLeft,
        size = rectSize,
        style = Stroke(width = 6f),
    )
    if (label != null) {
        // Étiquette en haut à gauche du rectangle, de la même couleur que le cadre,
        // sans fond.
        val padX = 10f
        // The label sits 10 px right and 4 px below the zone's top-left corner.
        val padY = 4f
        val origin = topLeft + Offset(padX, padY)
        // The label is drawn inside the rectangle, over its fill.
        drawText(
            textMeasurer = measurer,
            text = label,
            topLeft = origin,
            style = TextStyle(color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold),
        )
    }
}

/** La page scannée, à sa taille ; [onSizeKnown] reçoit la largeur et la hauteur de l'image une fois chargée. */
@Composable
private fun ZoomableImage(page: ByteArray, onSizeKnown: (Int, Int) -> Unit) {
    // Reports the image's intrinsic pixel size, truncated to `Int`, and only when its height is
    // positive; the caller turns it into the box's aspect ratio.
    AsyncImage(
        model = page,
        contentDescription = "Page scannée",
        modifier = Modifier.fillMaxSize(),
        onSuccess = { state ->
            val size = state.painter.intrinsicSize
            if (size.height > 0f) onSizeKnown(size.width.toInt(), size.height.toInt())
        },
        contentScale = ContentScale.FillBounds,
    )
}
