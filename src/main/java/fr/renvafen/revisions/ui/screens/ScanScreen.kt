package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LessonGenerator
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.AiPausedNote
import fr.renvafen.revisions.ui.components.BackHeader
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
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
    val platform = LocalPlatform.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val repo = LocalSync.current
    // Unkeyed, so the generator keeps the backend it was first built with.
    val generator = remember { LessonGenerator(repo.backend) }
    var state by remember {
        mutableStateOf<ScanState>(
            if (ref !=
                null
            ) {
                // Update mode skips the type choice; textMode then stays false.
                ScanState.Scanning
            } else {
                ScanState.Choosing
            },
        )
    }
    // Type choisi via le sélecteur d'accueil : faux = cours, vrai = texte
    // "à comprendre".
    var textMode by remember { mutableStateOf(false) }
    var scanned by remember { mutableStateOf<List<ByteArray>?>(null) }
    // One entry per saved lesson, each holding the zones it was generated from.
    var doneZones = remember { mutableStateListOf<List<Selection>>() }
    var pendingReplace by remember { mutableStateOf<List<Selection>>(emptyList()) }
    // Identifiant de la leçon enregistrée, en attente du choix dans la boîte.
    var info by remember { mutableStateOf<String?>(null) }

    // Ouvre le scanner ; sans page rapportée, revient à l'aperçu ou quitte l'écran.
    fun start() {
        // The placeholder is shown before the scanner coroutine starts, so the screen is never
        // left on the choice or review view meanwhile.
        state = ScanState.Scanning
        scope.launch {
            val pages = platform.scanner.scan()
            // A null result and an empty page list are both treated as a cancel.
            if (pages.isNullOrEmpty()) {
                val previous = scanned
                // A cancelled scan returns to the preview only if pages are kept and at least one
                // zone was already saved. Otherwise the whole screen is left, so a first cancel
                // never shows an empty preview.
                if (previous != null && doneZones.isNotEmpty()) state = ScanState.Preview(previous) else onBack()
            } else {
                // The last non-empty scan is kept, so a cancelled rescan can still show the
                // earlier pages.
                scanned = pages
                state = ScanState.Preview(pages)
            }
        }
    }

    // Génère la leçon à partir des pages et des zones choisies.
    fun generate(
        images: List<ByteArray>,
        zones: List<Selection>,
    ) {
        // The zones are held until the lesson is saved. A failed or abandoned generation therefore
        // never adds them to doneZones.
        pendingReplace = zones
        // Only the page count is passed to the waiting view.
        state = ScanState.Generating(images.size)
        scope.launch {
            state =
                try {
                    // The existing lesson is passed only in update mode. Otherwise null is passed
                    // and a new lesson is generated.
                    ScanState.Review(generator.generate(images, zones, textMode, ref?.lesson))
                } catch (e: Exception) {
                    // Any exception ends in the failure view, with a fixed text when it carries no
                    // message.
                    ScanState.Failed(e.message ?: "Génération impossible")
                }
        }
    }

    // En mise à jour, ouvre le scanner dès l'arrivée sur l'écran.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The effect runs once on entry. The state is Scanning only when the screen opened in
        // update mode, so a new course waits for the type choice.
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
                    Text("Plus tard", color = Duo.blue)
                }
            },
        )
    }

    Column(Modifier.fillMaxSize()) {
        // Titre de l'en-tête (mise à jour ou nouveau cours).
        val header =
            if (ref != null) {
                "📷  Compléter « ${ref.lesson.title} »"
            } else {
                "📷  Scanner un cours"
            }
        BackHeader(header, onBack)
        when (val st = state) {
            ScanState.Choosing ->
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(
                        "Que veux-tu scanner ?",
                        color = Duo.text,
                        fontSize = 22.sp,
                        fontWeight =
                            FontWeight.ExtraBold,
                    )
                    AiPausedNote()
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
            // The placeholder stays while the platform scanner is open.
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
                    // The two weighted spacers centre the message and push the button to the
                    // bottom.
                    Spacer(Modifier.weight(1f))
                    Text("😕", fontSize = 64.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Oups, ça n'a pas marché", color = Duo.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))
                    Text(st.message, color = Duo.textLight, textAlign = TextAlign.Center)
                    Spacer(Modifier.weight(1f))
                    // Retry reopens the scanner rather than regenerating. Cancelling it returns to
                    // the kept pages only if a zone was already saved.
                    DuoButton("Réessayer", ::start, Modifier, Duo.blue, Duo.blueDark)
                }
            is ScanState.Review ->
                if (ref != null) {
                    // In update mode the save goes straight back through onSaved, without
                    // recording zones or asking about another zone.
                    UpdateReviewView(
                        review = st,
                        lessonId = ref.lesson.id,
                        lessonTitle = ref.lesson.title,
                        onRescan = ::start,
                        onSaved = onSaved,
                    )
                } else {
                    ReviewView(
                        st,
                        onRescan = ::start,
                        onSave = { pseudo ->
                            doneZones.add(pendingReplace)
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
    // No per-part progress is known while generating, so both counters stay at zero.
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
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = androidx.compose.ui.graphics.Color.White,
        border = BorderStroke(2.dp, Duo.blue.copy(alpha = 0.45f)),
        shadowElevation = 4.dp,
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment =
                androidx.compose.ui.Alignment
                    .CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(icon, fontSize = 44.sp)
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(title, color = Duo.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(description, color = Duo.textLight, fontSize = 13.sp)
            }
        }
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable private fun Centered(
    emoji: String,
    title: String,
    subtitle: String?,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 64.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, color = Duo.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = Duo.textLight, textAlign = TextAlign.Center)
        }
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
private fun PagesPreview(
    pages: List<ByteArray>,
    selected: List<List<Selection>>,
    onScanMore: () -> Unit,
    onGenerate: (List<ByteArray>, List<Selection>) -> Unit,
) {
    // With a non-empty list this is the last index (three saved zone lists give 2). It resets
    // whenever the pages or the saved zones change, and it picks both the page shown and the zones
    // highlighted on it.
    val current = remember(pages, selected) { mutableStateOf(selected.lastIndexOf(selected.lastOrNull())) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Page ${current.value + 1} / ${pages.size}",
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Duo.text,
        )
        val handle = DocComposition.uiKitViewControllerHandle(pages[current.value])
        DocComposition.Interactive(
            nativeViewHandle = handle,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            selectedIndices = selected.getOrElse(current.value) { emptyList() },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment =
                androidx.compose.ui.Alignment
                    .CenterVertically,
        ) {
            DuoButton("+ Scanner une autre zone du cours", onClick = onScanMore, modifier = Modifier.weight(1f))
            DuoButton(
                "C'est bon !",
                onClick = { onGenerate(pages, selected.getOrElse(current.value) { emptyList() }) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
