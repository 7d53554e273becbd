package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import coil3.compose.AsyncImage
import fr.renvafen.revisions.ui.components.Duo

@Composable
private fun SelectablePage(
    page: ByteArray,
    zones: List<Selection>,
    current: List<Selection>,
    selecting: Boolean,
    onSelect: (Selection) -> Unit,
    onRemove: (Int) -> Unit,
) {
    // Ratio de la page (largeur/hauteur de l'image), une fois l'image chargée.
    var ratio by remember { mutableStateOf(0f) }
    // Drag start in pixels of the box, unlike the fractional pending selection.
    var start by remember { mutableStateOf(Offset.Zero) }
    var pending by remember { mutableStateOf<Selection?>(null) }

    // Until the image reports its size, ratio stays 0 and no aspect ratio is forced; after that
    // the box has the image's shape, so FillBounds does not distort it and box fractions match
    // image fractions.
    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .then(if (ratio > 0f) Modifier.aspectRatio(ratio) else Modifier)
            .pointerInput(selecting) {
                // Keyed on selecting, so the gesture block restarts when it flips; while false no
                // drag is detected. minOf/maxOf keep left ≤ right and top ≤ bottom whatever the
                // drag direction: start (300, 200), end (100, 400) on a 400×800 box gives 0.25,
                // 0.25, 0.75, 0.5.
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
        // Obtained here because the Canvas draw lambda is not composable.
        val measurer = rememberTextMeasurer()
        // Validated zones are drawn first so the blue ones paint over them.
        Canvas(Modifier.fillMaxSize()) {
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
    // Scaling fractions by the canvas size keeps zones aligned when the page is resized; width and
    // height are not negative because right ≥ left and bottom ≥ top.
    val left = z.left * size.width
    val top = z.top * size.height
    val w = (z.right - z.left) * size.width
    val h = (z.bottom - z.top) * size.height
    val topLeft = Offset(left, top)
    val rectSize = Size(w, h)
    drawRect(color = color.copy(alpha = 0.15f), topLeft = topLeft, size = rectSize)
    drawRect(
        color = color,
        topLeft = topLeft,
        size = rectSize,
        style = Stroke(width = 6f),
    )
    // Only zones in current get a number: pending is appended last, so its index is never below
    // current.size.
    if (label != null) {
        // Étiquette en haut à gauche du rectangle, de la même couleur que le cadre,
        // sans fond.
        val padX = 10f
        val padY = 4f
        val origin = topLeft + Offset(padX, padY)
        drawText(
            textMeasurer = measurer,
            text = label,
            topLeft = origin,
            style = TextStyle(color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold),
        )
    }
}
