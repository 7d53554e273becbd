package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.DuoButton
import fr.renvafen.revisions.ui.components.ScrollColumn

@Composable
private fun PagesPreview(
    pages: List<ByteArray>,
    done: List<List<Selection>>,
    onRescan: () -> Unit,
    onSend: (List<ByteArray>, List<List<Selection>>) -> Unit,
) {
    val scanner = LocalPlatform.current.scanner
    // Sélection par page. Vide = page entière.
    val selections = remember(pages) { mutableStateListOf<List<Selection>>().apply { pages.forEach { add(emptyList()) } } }
    // Probes cropping with a full-page rectangle (0,0 to 1,1) on the first page; a null result
    // turns off zone drawing for every page. pages.first() throws on an empty list, so at least
    // one page is required. Keyed on pages, so the probe reruns only after a new scan.
    val canCrop = remember(pages) { scanner.crop(pages.first(), 0f, 0f, 1f, 1f) != null }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        ScrollColumn(
            Modifier.weight(1f),
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                if (canCrop) "Vérifie le scan. Pour ne garder qu'une partie d'une page, trace un rectangle du doigt autour (✕ pour l'enlever et la retracer). Envoie une partie, crée sa leçon, puis reviens ici pour la partie suivante (les parties déjà faites sont en vert)."
                else "Vérifie le scan avant de l'envoyer.",
                color = Duo.text, fontSize = 15.sp
            )
            pages.forEachIndexed { index, page ->
                Text(
                    "Page ${index + 1}${if (selections[index].isNotEmpty()) " · ${selections[index].size} zone(s)" else " · page entière"}",
                    color = Duo.textLight,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                )
                SelectablePage(
                    page = page,
                    selected = selections[index],
                    saved = done.getOrNull(index) ?: emptyList(),
                    canCrop = canCrop,
                    onSelect = { s -> selections[index] = selections[index] + s },
                    onRemove = { i -> selections[index] = selections[index].filterIndexed { j, _ -> j != i } }
                )
                if (selections[index].isNotEmpty()) {
                    Row {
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
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DuoButton("🤖  Envoyer à l'IA",
                onClick = { onSend(pages, selections.toList()) },
                fillColor = Duo.green, shadowColor = Duo.greenDark)
            DuoButton("📷  Refaire le scan", onClick = onRescan,
                fillColor = Color.White, shadowColor = Duo.gray,
                textColor = Duo.text, borderColor = Duo.gray)
        }
    }
}
