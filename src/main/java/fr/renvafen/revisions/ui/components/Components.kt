/*
 * Shared Compose building blocks for the app's screens: a light Material theme plus buttons, bars,
 * chips, tiles and dialogs styled with colors from Duo. Pressable is the core piece and DuoButton
 * and LevelSelector build on it; it fakes a raised surface by stacking a colored shadow under a
 * surface that slides down while pressed. The components hold no user-facing state: selection,
 * level, progress and dialog visibility come in as parameters, and changes go out through
 * callbacks, so the caller must store and pass back the new value.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ───────────────── Thème ─────────────────

@Composable
fun RevisionsTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; every other color role keeps the lightColorScheme default,
    // and there is no dark variant.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Duo.Green,
            secondary = Duo.Blue,
            background = androidx.compose.ui.graphics.Color.White,
            onBackground = Duo.Text,
            surface = androidx.compose.ui.graphics.Color.White,
            onSurface = Duo.Text,
            error = Duo.Red
        ),
        content = content
    )
}

// ───────────────── Composants 3D ─────────────────

/**
 * Surface cliquable façon Duolingo : une ombre colorée dessous qui se "écrase"
 * quand on appuie. C'est l'élément de base de tous les boutons 3D.
 */
@Composable
fun Pressable(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    shadowColor: Color = Duo.Gray,
    borderColor: Color? = null,
    shape: Shape = RoundedCornerShape(16.dp),
    depth: Dp = 4.dp,
    enabled: Boolean = true,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable BoxScope.() -> Unit
) {
    // The interaction source is remembered so one instance is shared by the clickable and by the
    // press state read below across recompositions; the clickable has no ripple, so the sliding
    // offset is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    // The surface sinks by depth only while pressed and only when clicking is possible, so a
    // disabled or non-clickable Pressable never moves; the 60 ms tween keeps the press snappy.
    val offset by animateDpAsState(
        targetValue = if (isPressed && enabled && onClick != null) depth else 0.dp,
        animationSpec = tween(durationMillis = 60),
        label = "press"
    )

    // propagateMinConstraints passes the caller's minimum size to both children, so with a 54 dp
    // height from DuoButton the surface stretches to fill it. The shadow is the outer box inset by
    // depth at the top. The surface always has depth of total vertical padding, split by offset,
    // so its height never changes. With depth 4 dp, the rest position is 0 top and 4 bottom,
    // leaving a 4 dp shadow strip visible below; fully pressed it is 4 top and 0 bottom, and the
    // surface covers the shadow.
    Box(modifier = modifier, propagateMinConstraints = true) {
        // Ombre 3D
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(top = depth)
                .background(shadowColor, shape)
        )
        // Surface du dessus
        Box(
            modifier = Modifier
                .padding(top = offset, bottom = depth - offset)
                .clip(shape)
                .background(color)
                .then(
                    if (borderColor != null) Modifier.border(2.dp, borderColor, shape)
                    else Modifier
                )
                .then(
                    if (onClick != null) Modifier.clickable(
                        interactionSource = source,
                        indication = null,
                        enabled = enabled,
                        onClick = onClick
                    ) else Modifier
                ),
            contentAlignment = contentAlignment,
            content = content
        )
    }
}

/** Bouton principal plein, 3D, texte en capitales gras. */
@Composable
fun DuoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Duo.Green,
    shadowColor: Color = Duo.GreenDark,
    textColor: Color = Color.White,
    borderColor: Color? = null,
    enabled: Boolean = true
) {
    // The caller's modifier is applied first, then full width and a fixed 54 dp height. When
    // disabled, surface and shadow both turn Duo.Gray so no 3D edge shows, the border is dropped,
    // and Pressable neither clicks nor sinks.
    Pressable(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(54.dp),
        color = if (enabled) color else Duo.Gray,
        shadowColor = if (enabled) shadowColor else Duo.Gray,
        borderColor = if (enabled) borderColor else null,
        enabled = enabled
    ) {
        // Text is uppercased at display time, so callers pass it in normal case.
        Text(
            text = text.uppercase(),
            color = if (enabled) textColor else Duo.GrayDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp
        )
    }
}

/** Barre de progression arrondie, verte, avec reflet. */
@Composable
fun DuoProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = Duo.Green,
    trackColor: Color = Duo.Gray,
    height: Dp = 16.dp
) {
    // The NaN check comes after coerceIn because coerceIn returns NaN unchanged, as both of its
    // comparisons fail. So 1.4 becomes 1, -0.2 becomes 0 and NaN becomes 0, and the animation
    // always targets a value from 0 to 1.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f).let { if (it.isNaN()) 0f else it },
        label = "progress"
    )
    // RoundedCornerShape(50) is a 50 percent corner radius, giving pill-shaped ends on both the
    // track and the fill.
    Box(modifier = modifier.height(height).clip(RoundedCornerShape(50)).background(trackColor)) {
        // Near-zero values draw no fill at all rather than a sliver of rounded bar.
        if (animated > 0.001f) {
            // The fill width is the animated fraction of the track. The highlight inside is inset
            // 8 dp at the sides, starts height/5 from the top and is height/4 tall; at the default
            // 16 dp that is 3.2 dp down and 4 dp high.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(animated)
                    .clip(RoundedCornerShape(50))
                    .background(color)
            ) {
                // reflet
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 8.dp, vertical = height / 5)
                        .fillMaxWidth()
                        .height(height / 4)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.3f))
                )
            }
        }
    }
}

/** Barre supérieure "retour + titre" d'un écran. */
@Composable
fun BackHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    // The title takes all width left after the back button, so trailing content sits at the right
    // edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping before clickable keeps the ripple inside the 44 dp circle, which is the whole
        // tap target for going back.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Text("←", color = Duo.GrayDark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        // Long titles stay on one line and end with an ellipsis instead of pushing trailing
        // content away.
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(start = 4.dp),
            color = Duo.Text,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Trailing is empty by default, in which case the title simply runs to the end of the row.
        trailing()
    }
}

/** Petit indicateur emoji + valeur. */
@Composable
fun StatChip(emoji: String, value: String, color: Color) {
    // Emoji and value sit on one vertically centered row with a 4 dp gap; only the value takes the
    // caller's color.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 22.sp)
        Spacer(Modifier.width(4.dp))
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Puce de choix (une classe, une matière, une partie…), bleue une fois choisie. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole chip including its padding responds to taps, and
    // the border reuses the 12 dp shape so it follows the clipped corners. Selection is only
    // displayed here; the caller decides what a tap changes.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Duo.blueLight else Color.White)
            .border(2.dp, if (selected) Duo.blueSoft else Duo.gray, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Duo.blueDark else Duo.text,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
    )
}

/** Carte de statistique (libellé + valeur), grande et colorée. */
@Composable
fun StatTile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The 2 dp padding on the colored column leaves a colored frame around the white value area,
    // whose 14 dp corners are the outer 16 dp minus that frame, so both curves line up.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(color)
            .padding(2.dp)
    ) {
        // Bande de texte en haut (blanc sur fond coloré)
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The value reuses the tile color, tying the number to its label band.
            Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** Titre de section. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(vertical = 8.dp),
        color = Duo.Text,
        fontSize = 20.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

/** Boîte de dialogue « bientôt disponible », pour les sections à venir. */
@Composable
fun SoonDialog(onDismiss: () -> Unit) {
    // Both tapping OK and dismissing outside call onDismiss; the caller owns whether the dialog is
    // shown and must hide it there.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Bientôt !") },
        text = { Text("Cette section arrive bientôt.") },
        containerColor = Color.White
    )
}

/** Sélecteur de niveau (3 boutons). */
@Composable
fun LevelSelector(level: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Level is only compared, never stored: a tap reports the chosen value through onChange, and
    // the highlight moves only once the caller passes it back. A level outside 1 to 3 highlights
    // no button.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair is a level value and its label; weight(1f) below gives the three buttons equal
        // width.
        listOf(1 to "🌱 Facile", 2 to "⭐ Normal", 3 to "🔥 Expert").forEach { (value, label) ->
            val selected = value == level
            // Selected buttons use blue for surface, shadow and border, and all three use a
            // shallower 3 dp depth than the 4 dp default.
            Pressable(
                onClick = { onChange(value) },
                modifier = Modifier.weight(1f).height(46.dp),
                color = if (selected) Duo.BlueLight else Color.White,
                shadowColor = if (selected) Duo.BlueSoft else Duo.Gray,
                borderColor = if (selected) Duo.BlueSoft else Duo.Gray,
                shape = RoundedCornerShape(12.dp),
                depth = 3.dp
            ) {
                Text(
                    text = label,
                    color = if (selected) Duo.BlueDark else Duo.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
