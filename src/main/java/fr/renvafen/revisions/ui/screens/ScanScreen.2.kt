package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.LessonGenerator
import fr.renvafen.revisions.data.LessonRef
import fr.renvafen.revisions.data.theoryCards
import fr.renvafen.revisions.data.toExercises
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.ui.components.Duo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scan flow: starting a scan, generating a lesson from the scanned pages,
// confirming a theme, and the centered message layout.

private fun start(
    scope: CoroutineScope, state: MutableState<ScanState>, platform: Platform,
    onBack: () -> Unit, doneZones: SnapshotStateList<List<Selection>>, scanned: MutableState<List<ByteArray>?>,
) {
    // Set before launching so the scanning state shows while the scanner runs.
    state.value = ScanState.Scanning
    scope.launch {
        val pages = platform.scanner.scan()
        // A null or empty scan leaves the state as Scanning and calls onBack.
        if (!pages.isNullOrEmpty()) {
            scanned.value = pages
            doneZones.clear()
            // One empty zone list per page, so doneZones[i] lines up with page i before any
            // selection is merged in.
            repeat(pages.size) { doneZones.add(emptyList()) }
            state.value = ScanState.Preview(pages)
        } else onBack()
    }
}

private fun generate(
    scope: CoroutineScope, doneZonesState: MutableState<List<List<Selection>>>, generator: LessonGenerator,
    ref: LessonRef?, scanState: MutableState<ScanState>, reading: MutableState<Boolean>,
    pages: List<ByteArray>, zones: List<List<Selection>> = emptyList()
) {
    // Set before the coroutine starts, so finishSelection sees the zones sent with this
    // generation.
    doneZonesState.value = zones
    scope.launch {
        scanState.value = ScanState.Generating(pages.size)
        scanState.value = try {
            val result = generator.generate(pages, Catalog.subjects, ref?.lesson, reading.value)
            val lesson = result.lesson
            val exercises = lesson.toExercises()
            // Empty exercises are a failure only without a ref; with a ref, the review opens even
            // when nothing was generated.
            if (exercises.isEmpty() && ref == null) {
                ScanState.Failed("L'IA n'a pas réussi à créer d'exercices à partir de ces pages.")
            } else {
                ScanState.Review(lesson, result.scanId, lesson.theoryCards(), exercises)
            }
        } catch (e: Exception) {
            // Exceptions without a message still get a displayable text.
            ScanState.Failed(e.message ?: "Erreur inconnue")
        }
    }
}

private fun confirmTheme(onPick: (String) -> Unit, themeId: String, pendingThemeId: MutableState<String?>) {
    // Cleared before onPick so the pending theme is not left set once picked.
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
    val zones = doneZonesState.value
    if (zones.any { it.isNotEmpty() } && scanned.value != null) {
        // Merged zones are appended to the page's existing ones; zones whose page index has no
        // doneZones entry are dropped.
        zones.forEachIndexed { i, zone -> if (i < doneZones.size) doneZones[i] = doneZones[i] + zone }
        pendingThemeId.value = themeId
    } else onPick(themeId)
}

@Composable
private fun Centered(emoji: String, title: String, subtitle: String?) {
    Column(
        Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 64.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, color = Duo.text, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Text(subtitle, color = Duo.textLight, textAlign = TextAlign.Center)
        }
    }
}
