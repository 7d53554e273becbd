package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renvafen.revisions.platform.DocumentScanner
import fr.renvafen.revisions.ui.components.Duo
import kotlin.ranges.coerceIn

/** Applique les sélections (recadrages) page par page puis remonte le tout. */
private fun applySelections(
    selections: SnapshotStateList<List<Selection>>,
    onResult: (List<ByteArray>, List<List<Selection>>) -> Unit,
    pages: List<ByteArray>,
    scanner: DocumentScanner
) {
    // When no page has a selection, every page passes through unchanged; once any page has one, a
    // page with an empty list adds nothing to the output.
    val any = selections.any { it.isNotEmpty() }
    val out = mutableListOf<ByteArray>()
    pages.forEachIndexed { index, page ->
        if (!any) { out += page; return@forEachIndexed }
        // Assumes selections holds an entry for every page index, otherwise this indexing throws.
        for (selection in selections[index]) {
            // Each selection yields its own image, so one page can give several; a failed crop
            // keeps the full page instead.
            out += scanner.crop(page, selection.left, selection.top, selection.right, selection.bottom) ?: page
        }
    }
    onResult(out, selections.toList())
}

@Composable
private fun SelectablePage(
    page: ByteArray,
    zones: List<Selection>,
    done: List<Selection>,
    enabled: Boolean,
    onSelect: (Selection) -> Unit,
    onRemove: (Int) -> Unit
) {
    // Keyed on page so a new page drops the old ratio; 0.7 is used until the image reports its
    // size.
    val ratio = remember(page) { mutableStateOf<Float?>(null) }
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val drawing = remember { mutableStateOf<Selection?>(null) }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(ratio.value ?: 0.7f)
        .clip(RoundedCornerShape(12.dp)).border(2.dp, Duo.gray, RoundedCornerShape(12.dp))
        .then(if (enabled) Modifier.pointerInput(page) {
            // Rebuilt when page changes. Selections are stored as 0–1 fractions of the box:
            // dragging from (50,100) to (250,300) in a 500×1000 box gives (0.1, 0.1, 0.5, 0.3). A
            // release keeps it only if wider than 5% and taller than 3%.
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
        // Width over height, matching aspectRatio, so the box takes the image's proportions.
        ZoomableImage(page, onSizeKnown = { width, height -> ratio.value = width.toFloat() / height })
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Scales the fractions back to pixels of the current canvas so the rectangles follow
            // any resize.
            fun draw(selection: Selection, color: Color) = drawRect(color,
                topLeft = Offset(selection.left * w, selection.top * h),
                size = Size((selection.right - selection.left) * w, (selection.bottom - selection.top) * h),
                style = Stroke(width = 5f))
            // Saved selections are cyan; the one being dragged is drawn on top in yellow.
            done.forEach { draw(it, Duo.cyan) }
            drawing.value?.let { draw(it, Duo.yellow) }
        }
        zones.forEachIndexed { index, _ ->
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(30.dp)
                .clip(RoundedCornerShape(15.dp)).background(Duo.red)
                .clickable { onRemove(index) }, contentAlignment = Alignment.Center) {
                Text("×", color = Duo.white, fontWeight = FontWeight.Black)
            }
        }
    }
}
