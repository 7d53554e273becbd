package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import fr.renvafen.revisions.platform.LocalPlatform
import kotlin.ranges.IntRange

/**
 * Texte où chaque mot se touche pour l'entendre (prononciation) et le voir traduit en
 * français. Un mot = une zone cliquable. Si aucun traducteur n'est dispo ou si la langue
 * est déjà le français, on affiche un texte normal.
 */
@Composable
fun TranslatableText(
    text: String,
    language: String, // code de la langue SOURCE (ex: "en")
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 17.sp,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    color: Color = Duo.Text,
) {
    val platform = LocalPlatform.current
    val translator = platform.translator
    // Without a translator, with no language, or with French source text, a plain Text is shown
    // with no gestures.
    if (translator == null || language.isBlank() || language.startsWith("fr")) {
        Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
            lineHeight = lineHeight)
        return
    }

    // This is kept as a plain state holder, not a delegate, so the long-lived pointerInput
    // handlers read the latest layout on every event.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    // Glisser le doigt pour surligner une zone (mot ou phrase).
    var dragStart by remember { mutableStateOf<Int?>(null) }
    var dragEnd by remember { mutableStateOf<Int?>(null) }
    var finger by remember { mutableStateOf<Offset?>(null) }

    // Zone glissée, étendue aux mots entiers pour ne pas couper un mot en deux.
    val dragRange = if (dragStart != null && dragEnd != null)
        // The range grows only over letters and digits. An apostrophe or hyphen therefore ends it,
        // unlike isWordChar used by wordAt.
        wordRange(text, minOf(dragStart!!, dragEnd!!), maxOf(dragStart!!, dragEnd!!))
    else null

    val annotated = buildAnnotatedString {
        append(text)
        if (dragRange != null) addStyle(
            SpanStyle(background = Duo.BlueSoft.copy(alpha = 0.5f)),
            dragRange.first, dragRange.last + 1,
        )
    }

    // Toucher un mot => prononcer + traduire. Glisser un doigt => surligner une zone.
    val tapModifier = modifier.pointerInput(text) {
        detectTapGestures { pos ->
            val lay = layout.value ?: return@detectTapGestures
            // getOffsetForPosition can return text.length past the last character. wordAt clamps
            // it and also looks one character back.
            val word = wordAt(text, lay.getOffsetForPosition(pos))
            if (word != null) selected = word
        }
    }
    Text(
        text = annotated,
        modifier = tapModifier.pointerInput(text) {
            detectDragGesturesAfterLongPress(
                onDragStart = { pos ->
                    layout.value?.let {
                        val o = it.getOffsetForPosition(pos)
                        // Both ends start at the same offset, so the highlight first covers just
                        // the word under the finger.
                        dragStart = o; dragEnd = o; finger = pos
                    }
                },
                onDragEnd = {
                    val s = dragStart; val e = dragEnd
                    if (s != null && e != null) {
                        val range = wordRange(text, minOf(s, e), maxOf(s, e))
                        selected = if (range != null) {
                            val sel = text.substring(range.first, range.last + 1).trim()
                            // A zone of word characters alone (letters, digits, ' ’ -) is one word, even where
                            // wordRange stopped at an apostrophe or a hyphen inside it.
                            val tapped = if (sel.all { isWordChar(it) || it.isDigit() }) sel else wordAt(text, s)
                            // Juste un mot glissé => on traduit la PHRASE autour.
                            // Deux mots ou plus => zone surlignée à traduire.
                            if (tapped != sel) sel else sentenceAt(text, s)
                        } else sentenceAt(text, s)
                    }
                    dragStart = null; dragEnd = null; finger = null
                },
                onDragCancel = { dragStart = null; dragEnd = null; finger = null },
                onDrag = { change, _ ->
                    finger = Offset(change.position.x, change.position.y)
                    layout.value?.let { dragEnd = it.getOffsetForPosition(change.position) }
                },
            )
        },
        color = color, fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight,
        onTextLayout = { layout.value = it },
    )

    // Zone zoomée affichée à côté du doigt, en grand, pour qu'il ne la cache pas.
    finger?.let { pos ->
        if (dragRange != null) {
            val density = LocalDensity.current
            // Shifts the popup 60dp left and 110dp above the finger so the enlarged text stays
            // visible.
            val offsetX = with(density) { (pos.x - 60.dp.toPx()).toInt() }
            val offsetY = with(density) { (pos.y - 110.dp.toPx()).toInt() }
            Popup(offset = IntOffset(offsetX, offsetY)) {
                val highlighted = text.substring(dragRange.first, dragRange.last + 1).trim()
                // Keeps the last 60 characters, the end nearest a finger dragging forward. An
                // 80-character highlight shows "…" plus its final 60.
                val shown = if (highlighted.length > 60) "…" + highlighted.takeLast(60)
                else highlighted
                Text(
                    text = shown,
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .border(2.dp, Duo.BlueSoft, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Duo.BlueDark,
                    fontSize = 24.sp,           // grand pour rester visible au-dessus du doigt
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }

    val word = selected
    if (word != null) {
        // Keyed on word, so translation and failed reset for each new selection. The
        // LaunchedEffect below is cancelled when the word changes.
        var translation by remember(word) { mutableStateOf<String?>(null) }
        var failed by remember(word) { mutableStateOf(false) }
        LaunchedEffect(word) {
            platform.speaker.speak(word, language)
            translation = translator.toFrench(word, language)
            // A null from toFrench is the only failure signal. Before it returns, translation is
            // null and failed is false, which shows the loading text.
            failed = translation == null
        }
        AlertDialog(
            onDismissRequest = { platform.speaker.stop(); selected = null },
            confirmButton = {
                TextButton(onClick = { platform.speaker.stop(); selected = null }) { Text("Fermer") }
            },
            // Rejouer le MOT, et lire le FR si la traduction a réussi.
            dismissButton = {
                Row {
                    TextButton(onClick = { platform.speaker.speak(word, language) }) { Text("🔊") }
                    if (translation != null) TextButton(onClick = {
                        platform.speaker.speak(translation!!, "fr-FR")
                    }) { Text("🔊 FR") }
                }
            },
            title = { Text(word, fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    when {
                        failed -> "Traduction impossible pour l'instant " +
                            "(la première fois, il faut internet pour télécharger le dictionnaire)."
                        translation == null -> "Traduction…"
                        else -> "→ $translation"
                    },
                    color = if (failed) Duo.TextLight else Duo.BlueDark,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
            },
            containerColor = Color.White,
        )
    }
}

/** Lettre, apostrophe ou tiret : fait partie d'un mot. */
private fun isWordChar(c: Char) = c.isLetter() || c == '\'' || c == '’' || c == '-'

/** Zone couverte par un « glisser » : étend aux mots entiers (pas de coupe en plein mot). */
private fun wordRange(text: String, from: Int, to: Int): IntRange? {
    // coerceIn below needs at least one character, so empty text yields no range.
    if (text.isEmpty()) return null
    val start = from.coerceIn(0, text.length - 1)
    val end = to.coerceIn(0, text.length - 1)
    var lo = start; var hi = end
    while (lo > 0 && text[lo - 1].isLetterOrDigit()) lo--          // étend à gauche
    while (hi < text.length - 1 && text[hi + 1].isLetterOrDigit()) hi++ // et à droite
    return if (lo <= hi) lo..hi else null
}

private fun sentenceAt(text: String, index: Int): String? {
    if (text.isEmpty()) return null
    val i = index.coerceIn(0, text.length - 1)
    // Une vraie phrase s'arrête par . ! ? ou saut de ligne (limites avant/après).
    val seps = ".!?\n"
    var start = i
    while (start > 0 && text[start - 1] !in seps) start--
    var end = i
    // If no separator follows, end stops at the last character, and the increment makes it
    // text.length, which is still valid for substring.
    while (end < text.length - 1 && text[end] !in seps) end++
    end++ // inclure le séparateur final
    val phrase = text.substring(start, end).trim()
    return phrase.ifBlank { null }
}

/** Mot sous une position (ou juste avant, si on a raté d'un poil). */
private fun wordAt(text: String, index: Int): String? {
    if (text.isEmpty()) return null
    val i = index.coerceIn(0, text.length - 1)
    val at = when {
        isWordChar(text[i]) -> i
        // Covers a tap just past the end of a word, where the offset lands on the following space
        // or end of text.
        i > 0 && isWordChar(text[i - 1]) -> i - 1
        else -> return null
    }
    var start = at
    var end = at
    while (start > 0 && isWordChar(text[start - 1])) start--
    while (end < text.length - 1 && isWordChar(text[end + 1])) end++
    return text.substring(start, end + 1).trim('\'', '’', '-').ifBlank { null }
}
