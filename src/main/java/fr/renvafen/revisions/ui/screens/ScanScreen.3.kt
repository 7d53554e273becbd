package fr.renvafen.revisions.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo
import kotlinx.coroutines.delay

@Composable
private fun GeneratingView(pages: Int) {
    // Starts at 0 each time this view enters composition, so tips must hold at least one entry.
    // The loop never raises it past tips.lastIndex, which keeps tips[tipIndex] in range.
    var tipIndex by remember { mutableIntStateOf(0) }
    // Shows the next tip every 9 seconds until the last one is reached
    LaunchedEffect(Unit) {
        while (tipIndex < tips.lastIndex) {
            delay(9000); tipIndex++
        }
    }
    val transition = rememberInfiniteTransition("fox")
    // Floats between 0 and -14 dp, where negative means upward, taking 700 ms each way, so one
    // full bob lasts 1.4 s.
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
        // Reading dy inside the graphicsLayer block defers the read to the drawing phase, so each
        // animation frame redraws the fox without recomposing the column.
        Text("🦊", fontSize = 88.sp, modifier = Modifier.graphicsLayer { translationY = dy.dp.toPx() })
        Spacer(Modifier.height(16.dp))
        Text("J'analyse ton cours", color = Duo.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("$pages page(s) · environ 1 minute", color = Duo.textLight)
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = Duo.green, strokeWidth = 5.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            tips[tipIndex],
            color = Duo.blueDark, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
