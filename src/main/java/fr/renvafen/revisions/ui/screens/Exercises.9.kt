package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.R
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.FillBlank
import fr.renvafen.revisions.model.MatchPairs
import fr.renvafen.revisions.model.MultipleChoice
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.model.TypeAnswer
import fr.renvafen.revisions.model.UserAnswer
import fr.renvafen.revisions.model.WordOrder
import fr.renvafen.revisions.ui.components.Duo
import fr.renvafen.revisions.ui.components.TranslatableText

@Composable
private fun InstructionTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Duo.textDark)
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun QuestionBubble(text: String, language: String = "") {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = androidx.compose.foundation.BorderStroke(1.dp, Duo.borderLight)
    ) {
        TranslatableText(
            text = text, language = language,
            fontSize = 17.sp, lineHeight = 25.sp,
            modifier = Modifier.padding(16.dp)
        )
    }
    // The listen buttons always follow the bubble, even when language is empty.
    ListenButtons(text, language)
}

/** Boutons « écouter » pour le texte donné. */
@Composable
private fun ListenButtons(text: String, language: String) {
    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { TTSManager.speak(text, language, 0.85f) },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) { Text("🐢 Lentement", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Button(
            onClick = { TTSManager.speak(text, language, 1.1f) },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) { Text("🐇 Vite", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}

// Carte bleue « TEXTE » qui affiche un texte de contexte traduisible.
@Composable
private fun ContextCard(text: String, language: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .background(Duo.blueLight, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Text("📄 TEXTE", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Duo.blueDark)
        Spacer(Modifier.height(6.dp))
        TranslatableText(text = text, language = language, fontSize = 17.sp, lineHeight = 25.sp)
    }
}

// ---------- Rendu commun des exercices ----------

@Composable
fun ExerciseView(
    exercise: Exercise,
    locked: Boolean,
    language: String,
    onAnswer: (UserAnswer) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The badge row and its bottom padding are skipped when there are no labels.
        if (exercise.skillLabels.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                exercise.skillLabels.forEach { SkillBadge(it) }
            }
        }
        when (val e = exercise) {
            is MultipleChoice -> MultipleChoiceView(e, locked, language, onAnswer)
            is FillBlank -> FillBlankView(e, locked, onAnswer)
            is WordOrder -> WordOrderView(e, locked, language, onAnswer)
            is MatchPairs -> MatchPairsView(e, locked, language, onAnswer)
            is TrueFalse -> TrueFalseView(e, locked, language, onAnswer)
            is TypeAnswer -> TypeAnswerView(e, locked, language, onAnswer)
            is OpenAnswer -> OpenAnswerView(e, locked, language, onAnswer)
        }
    }
}

/** Étiquette bleue d'une compétence. */
@Composable
private fun SkillBadge(label: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = Duo.blueLight,
        border = androidx.compose.foundation.BorderStroke(1.dp, Duo.blueBorder)
    ) {
        Text(
            label,
            fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = Duo.blueDark,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            lineHeight = 14.sp
        )
    }
}

// Carte d'une réponse proposée.
@Composable
private fun OptionCard(
    text: String,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Taps are ignored when locked or disabled, but the selected look still shows.
    Card(
        modifier = modifier.fillMaxWidth().clickable(enabled = enabled && !locked) { onClick() },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) Duo.blueLight else Color.White),
        border = androidx.compose.foundation.BorderStroke(
            2.dp, if (selected) Duo.blue else Duo.borderLight
        )
    ) {
        Text(
            text = text,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Duo.textDark,
            modifier = Modifier.padding(14.dp)
        )
    }
}

// QCM générique.
@Composable
private fun MultipleChoiceView(
    choice: MultipleChoice, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    // Keyed on the exercise id so a new exercise drawn at the same place starts with nothing
    // selected.
    var selected by remember(choice.id) { mutableStateOf<Int?>(null) }
    InstructionTitle(choice.instruction)
    QuestionBubble(choice.question, language)
    Spacer(Modifier.height(8.dp))
    choice.options.forEachIndexed { index, option ->
        OptionCard(option, index == selected, locked, { selected = index })
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(8.dp))
    // The answer is the index of the chosen option in choice.options.
    PrimaryButton("VALIDER", selected != null) { selected?.let { onAnswer(ChoiceAnswer(it)) } }
}

// Texte à trous : éditeur dans les devoirs, sélecteur ailleurs.
@Composable
private fun FillBlankView(
    blank: FillBlank, locked: Boolean, onAnswer: (UserAnswer) -> Unit
) {
    var selected by remember(blank.id) { mutableStateOf<Int?>(null) }
    InstructionTitle(blank.instruction)
    // When locked, the gap exercise shows the free-text block with its paper, scan and import
    // options instead of the choice list.
    if (locked) {
        AnswerField(
            locked = true, onAnswer = onAnswer, width = 140.dp, maxLines = 6,
            capitalization = KeyboardCapitalization.Sentences, math = false
        )
    } else {
        // A math example, when present, takes the place of the bubble with the gapped text.
        if (!blank.mathExample.isNullOrBlank()) {
            Text(blank.mathExample, fontFamily = FontFamily.Monospace, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                color = Duo.blueDark, modifier = Modifier
                    .background(Duo.blueLight, RoundedCornerShape(12.dp))
                    .border(1.dp, Duo.blueBorder, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp))
            Spacer(Modifier.height(12.dp))
        } else {
            QuestionBubble(blank.textWithGaps, "")
        }
        Spacer(Modifier.height(8.dp))
        blank.choices.forEachIndexed { index, choice ->
            OptionCard(choice, index == selected, locked, { selected = index })
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(8.dp))
        PrimaryButton("VALIDER", selected != null) { selected?.let { onAnswer(ChoiceAnswer(it)) } }
    }
}

// Mots dans l'ordre : les mots sont à toucher dans l'ordre. En devoir, la
// réponse envoie les mots numérotés.
@Composable
private fun WordOrderView(
    order: WordOrder, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    // Indices into words, in tap order. A tile already used ignores taps, so no index appears
    // twice.
    var picked by remember(order.id) { mutableStateOf<List<Int>>(emptyList()) }
    // Keyed on id and words so the shuffle runs once per exercise. picked stores indices into this
    // list, so a reshuffle on recomposition would make them point at other words. When order.words
    // is empty, the words come from shuffledWords(order.fullSentence).
    val words = remember(order.id, order.words) { order.words.ifEmpty { shuffledWords(order.fullSentence) } }
    InstructionTitle(order.instruction.ifBlank { "Remets les mots dans l'ordre pour construire la phrase :" })
    // Exercice sans énoncé : pas de bulle, la phrase à construire suffit.
    if (!order.hideSentence) {
        QuestionTitle(order.question, locked)
    }

    // 🔊 Boutons d'écoute
    ListenButtons(order.fullSentence, language)

    // 2) Zone de la phrase reconstituée ("Phrase à construire")
    Text(
        text = "🔨  Phrase à construire :",
        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Duo.textDark
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.5.dp, Duo.blueBorder, RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "📝", fontSize = 16.sp,
            modifier = Modifier
                .size(34.dp)
                .background(Duo.blueLight, RoundedCornerShape(10.dp))
                .wrapContentSize(Alignment.Center)
        )
        Spacer(Modifier.width(8.dp))
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (picked.isEmpty()) {
                Text(
                    "Appuie sur les mots dans le bon ordre…",
                    fontSize = 13.sp, fontStyle = FontStyle.Italic, color = Duo.textLight
                )
            } else {
                // Chips follow tap order, so this row reads as the sentence built so far.
                picked.forEachIndexed { slot, wordIndex ->
                    WordChip(words[wordIndex]) { if (!locked) picked = picked - slot }
                }
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(
        "👆 Tape un mot pour l'enlever si tu t'es trompé(e)",
        fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Duo.textLight,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
    )

    Spacer(Modifier.height(18.dp))

    // 3) Zone des mots mélangés ("Tes Mots")
    Text(
        text = "🧩  Tes mots :",
        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Duo.textDark
    )
    Spacer(Modifier.height(10.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        words.forEachIndexed { index, word ->
            val used = index in picked
            WordTile(word, used) { if (!locked && !used) picked = picked + index }
        }
    }
    Spacer(Modifier.height(20.dp))
    // With no repeated indices, equal sizes mean every word has been placed.
    PrimaryButton("VÉRIFIER MA RÉPONSE", picked.size == words.size) {
        // Locked answers tag each word with its 1-based position in words. Words ["le", "chat"]
        // picked as [1, 0] send "(2) chat (1) le"; otherwise the answer is "chat le".
        onAnswer(
            if (locked) TextAnswer(picked.joinToString(" ") { "(${it + 1}) ${words[it]}" })
            else TextAnswer(picked.joinToString(" ") { words[it] })
        )
    }
}

@Composable
private fun TilePlaceholder(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().height(54.dp)
            .background(Color(0xFFE5E7EB), RoundedCornerShape(14.dp))
            .border(1.5.dp, Color(0xFFD1D5DB), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF9CA3AF))
    }
}
@Composable
private fun WordTile(text: String, used: Boolean, onClick: () -> Unit) {
    WordChip(text, used = used, onClick = onClick)
}

@Composable
private fun WordChip(text: String, used: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = if (used) Duo.blueBorder else Duo.blueLight,
        border = androidx.compose.foundation.BorderStroke(
            2.dp, if (used) Duo.blue else Duo.blueBorder
        )
    ) {
        Text(
            text = text, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Duo.blueDark,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
        )
    }
}

// Paires à relier (tap l'un puis l'autre). En devoir, l'ordre est lu depuis
// une chaîne du type "1-b,2-a".
@Composable
private fun MatchPairsView(
    pairs: MatchPairs, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    var selectedLeft by remember(pairs.id) { mutableStateOf<Int?>(null) }
    // match[leftIndex] = rightIndex choisi
    val match = remember(pairs.id) { mutableStateMapOf<Int, Int>() }
    // Keys are left indices and values are right indices. Outside locked mode it is the identity
    // over pairs.right, so right tiles appear in their given order.
    val rightItems = remember(pairs.id) {
        if (locked) {
            // In locked mode the layout is read from pairs.instruct, a comma list such as
            // "1-b,2-a" or "(1)-b". Each entry is split on its first "-". The number, with
            // optional parentheses removed, must equal the leading digits of a left item, and the
            // letter part must be a single character. An entry that fails any step is dropped
            // rather than failing the whole list, and a repeated left number keeps the last entry.
            pairs.instruct.split(",").mapNotNull { mapping ->
                val parts = mapping.split("-", limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val leftNumber = parts[0].trim().removePrefix("(").removeSuffix(")").trim()
                val pairIndex =
                    pairs.left.indexOfFirst { Regex("^\\d+").find(it.trim())?.value == leftNumber }
                        .takeIf { it >= 0 } ?: return@mapNotNull null
                val letter = parts[1].trim().lowercase()
                // The letter becomes an offset from 'a', so "2-b" maps the left item starting with
                // "2" to right index 1.
                letter.singleOrNull()?.minus('a')?.takeIf { it in letter.indices }
                    ?.let { rightIndex -> pairIndex to rightIndex }
            }.toMap()
        } else pairs.right.indices.associateWith { it }
    }
    InstructionTitle(pairs.instruction)
    Text(
        if (locked) "Relie chaque numéro à sa lettre (tape l'un puis l'autre) :"
        else "Tape un élément de gauche, puis son correspondant de droite :",
        fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Duo.textLight,
        modifier = Modifier.padding(bottom = 8.dp), lineHeight = 18.sp
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Gauche
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            pairs.left.forEachIndexed { index, leftText ->
                if (locked) {
                    // Left tiles do nothing in locked mode, so no left item can be selected there.
                    MatchTile(leftText, if (index in match) MatchState.LINKED else MatchState.HINT, {})
                } else {
                    val used = index in match
                    val state = when {
                        used -> MatchState.LINKED
                        selectedLeft == index -> MatchState.SELECTED
                        else -> MatchState.DEFAULT
                    }
                    MatchTile(leftText, state) {
                        // Tapping the selected left tile again clears the selection. Linked left
                        // tiles ignore taps, so a link cannot be undone here.
                        if (!used) selectedLeft = if (selectedLeft == index) null else index
                    }
                }
            }
        }
        // Droite
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            rightItems.values.forEach { rightIndex ->
                val usedBy = match.entries.firstOrNull { it.value == rightIndex }?.key
                val state = when {
                    // In locked mode rightIndex always comes from rightItems.values, so every
                    // right tile shows as linked.
                    locked && rightIndex in rightItems.values -> MatchState.LINKED
                    usedBy != null -> MatchState.LINKED
                    selectedLeft != null -> MatchState.HINT
                    else -> MatchState.DEFAULT
                }
                MatchTile(pairs.right[rightIndex], state) {
                    val sel = selectedLeft
                    if (sel != null && usedBy == null) {
                        match[sel] = rightIndex
                        selectedLeft = null
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Ready when every right item is linked, or, when there are no right items, when every left
    // item is.
    PrimaryButton(
        "VALIDER",
        if (pairs.right.isNotEmpty()) match.size == pairs.right.size
        else match.size == pairs.left.size
    ) {
        // Encodage de la permutation : left[i] → right[match[i]]
        fun letter(n: Int) = ('a' + n).toString()
        // Entries are written as "(leftIndex+1)-letter": left 0 linked to right 1 gives "(1)-b".
        // Their order follows the map's iteration. With no right items, each left item is paired
        // with its own letter: "(1)-a,(2)-b,…".
        onAnswer(
            if (pairs.right.isEmpty())
                TextAnswer((0 until pairs.left.size).joinToString(",") { "(${it + 1})-${letter(it)}" })
            else
                TextAnswer(match.entries.joinToString(",") { "(${it.key + 1})-${letter(it.value)}" })
        )
    }
}

/**
 * SELECTED marks the pending left pick and LINKED a paired tile. HINT marks the right tiles
 * offered while a left item is selected, and unlinked left tiles in locked mode. DEFAULT covers
 * the rest.
 */
private enum class MatchState { DEFAULT, SELECTED, LINKED, HINT }

@Composable
private fun MatchTile(text: String, state: MatchState, onClick: () -> Unit) {
    val (bg, border, fg) = when (state) {
        MatchState.SELECTED -> Triple(Duo.blueLight, Duo.blue, Duo.blueDark)
        MatchState.LINKED -> Triple(Duo.correctBackground, Duo.correct, Duo.correct)
        MatchState.HINT -> Triple(Color(0xFFFEF9C3), Color(0xFFFACC15), Color(0xFF854D0E))
        MatchState.DEFAULT -> Triple(Color.White, Duo.borderLight, Duo.textDark)
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        border = androidx.compose.foundation.BorderStroke(
            if (state == MatchState.DEFAULT) 1.dp else 2.dp, border
        )
    ) {
        // A blank label shows as a dash so the tile keeps a visible height.
        Text(
            text = text.ifBlank { "—" },
            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = fg,
            lineHeight = 18.sp, modifier = Modifier.padding(10.dp)
        )
    }
}

@Composable
private fun TrueFalseView(
    tf: TrueFalse, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    var selected by remember(tf.id) { mutableStateOf<Int?>(null) }
    InstructionTitle(tf.instruction)
    QuestionBubble(tf.statement, language)
    if (tf.justifyTask != null) {
        Text(
            "🧠 ${tf.justifyTask}",
            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Duo.blueDark,
            modifier = Modifier
                .background(Duo.blueLight, RoundedCornerShape(12.dp))
                .border(1.dp, Duo.blueBorder, RoundedCornerShape(12.dp))
                .padding(12.dp),
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(10.dp))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Index 0 is VRAI and 1 is FAUX, and that index is what ChoiceAnswer carries.
        listOf(0 to "VRAI", 1 to "FAUX").forEach { (index, label) ->
            Box(
                modifier = Modifier.weight(1f).height(70.dp)
                    .background(
                        if (selected == index) Duo.blueLight else Color.White,
                        RoundedCornerShape(16.dp)
                    )
                    .border(
                        2.dp,
                        if (selected == index) Duo.blue else Duo.borderLight,
                        RoundedCornerShape(16.dp)
                    )
                    .clickable { selected = index },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (index == 0) "✅ $label" else "❌ $label",
                    fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Duo.textDark
                )
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    PrimaryButton("VALIDER", selected != null) { selected?.let { onAnswer(ChoiceAnswer(it)) } }
}

/** Détecte un texte « mathématique » (chiffres, opérateurs). */
private fun looksMathematical(text: String): Boolean =
    Regex("[0-9+\\-×÷=/^]").containsMatchIn(text)

/** vrai pour l'anglais/allemand/espagnol : là le clavier « symboles » (×, ÷, ^…) est inutile. */
private fun isLanguageCourse(language: String): Boolean {
    // Only the first two letters count, in any case: "en-GB" and "EN" both match, and an empty
    // code matches none.
    val code = language.lowercase().take(2)
    return code == "en" || code == "de" || code == "es"
}

/**
 * Champ de réponse + un clavier « symboles » optionnel ([math]) qui insère
 * nombres et opérateurs au curseur.
 */
@Composable
private fun AnswerField(
    locked: Boolean,
    onAnswer: (UserAnswer) -> Unit,
    width: Dp,
    maxLines: Int,
    capitalization: KeyboardCapitalization,
    math: Boolean
) {
    // Not keyed on any exercise id, so the typed text lasts as long as this call stays at the same
    // place in the tree.
    var text by remember { mutableStateOf(TextFieldValue("")) }
    // Every digit run in the text: "3x+12=7" gives {"3", "12", "7"}.
    val allowedNumbers = remember(text.text) { Regex("\\d+").findAll(text.text).map { it.value }.toSet() }
    // When the whole trimmed text is "(n)", n is itself one of allowedNumbers. So
    // requiredByThisAnswer holds exactly when the text contains at least one digit.
    val letter = Regex("^\\((\\d+)\\)$").find(text.text.trim())?.groupValues?.get(1)
    val requiredByThisAnswer = allowedNumbers.isNotEmpty() && (letter == null || letter in allowedNumbers)
    // Matches a bare function form such as "2(x)" or "15(X)". It swaps the key set to x and
    // operators, with no number keys.
    val isAlreadyFunction = remember(text.text) { Regex("^\\d+\\([xX]\\)\$").matches(text.text.trim()) }
    // The symbol row therefore stays hidden on an empty field and appears once a digit is typed,
    // and only when math is set.
    val showKeyboard = math && (requiredByThisAnswer || isAlreadyFunction)
    var focused by remember { mutableStateOf(false) }
    val modifier = Modifier.width(width).fillMaxWidth()
    OutlinedTextField(
        value = text, onValueChange = { text = it },
        enabled = !locked,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        placeholder = { Text(if (maxLines == 1) "type / calcul / mot" else "Ta réponse…") },
        textStyle = TextStyle(
            fontFamily = if (math) FontFamily.Monospace else FontFamily.Default,
            fontWeight = if (math) FontWeight.Bold else FontWeight.Normal
        ),
        keyboardOptions = KeyboardOptions(capitalization = capitalization),
        shape = RoundedCornerShape(12.dp),
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (focused)
                    Modifier.background(Duo.correctBackground, RoundedCornerShape(12.dp))
                else Modifier
            )
    )

    // Clavier en ligne : tap = insertion au curseur, sans rien perdre du clavier natif.
    if (showKeyboard) {
        val keys = remember(text.text) {
            // Number keys are the distinct digit runs in first-appearance order, labelled "(n)"
            // but inserting only n. For "12+3" the keys "(12)" and "(3)" insert "12" and "3".
            val inTextOrder = Regex("\\d+").findAll(text.text)
                .map { it.value }.distinct().map { n -> "($n)" to n }
            if (isAlreadyFunction) {
                listOf("x" to "x", "+" to "+", "-" to "-", "×" to "×", "÷" to "÷", "=" to "=", "^" to "^",
                    "(" to "(", ")" to ")", "/" to "/")
            } else {
                listOf("+" to "+", "-" to "-", "×" to "×", "÷" to "÷", "=" to "=", "^" to "^", "(" to "(", ")" to ")", "/" to "/") +
                    listOf("x" to "x") + inTextOrder
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            keys.forEach { (label, toInsert) ->
                MathKey(label, selected = false, enabled = !locked) {
                    // min and max put the selection in order even when it was made backwards. A
                    // collapsed selection makes this a plain insert, and the cursor lands just
                    // after the inserted text.
                    val sel = text.selection
                    val newText = text.text.replaceRange(sel.min, sel.max, toInsert)
                    text = TextFieldValue(newText, TextRange(sel.min + toInsert.length))
                }
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // The raw text is sent, newlines and surrounding spaces included.
    PrimaryButton("VÉRIFIER", text.text.isNotBlank()) { onAnswer(TextAnswer(text.text)) }
    if (!locked) {
        PrimaryButton("↵ Nouvelle ligne / Entrée (suite du calcul)", true) {
            val sel = text.selection
            val newText = text.text.replaceRange(sel.min, sel.max, "\n")
            text = TextFieldValue(newText, TextRange(sel.min + 1))
        }
    } else {
        Spacer(Modifier.height(8.dp))
        Text(
            "📝 Pose ton calcul au crayon sur un papier, fais-en une photo et envoie-la pour recevoir ta note :",
            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Duo.textLight,
            modifier = Modifier
                .background(Duo.blueLight, RoundedCornerShape(12.dp))
                .border(1.dp, Duo.blueBorder, RoundedCornerShape(12.dp))
                .padding(12.dp)
        )
        Spacer(Modifier.height(10.dp))
        // Read here because a string resource cannot be read inside the onUse callback, which is
        // not composable.
        val composeScanSuggestion = stringResource(R.string.compose_scan_suggestion)
        MathScannerButton(solution = text.text, onUse = { composedMaths ->
            text = TextFieldValue(composedMaths + "\n\n" + composeScanSuggestion)
        })
        Spacer(Modifier.height(8.dp))
        // An imported file is sent as the answer at once, without going through VÉRIFIER or the
        // typed text.
        ImportButton(onImport = { file -> onAnswer(FileAnswer(file)) })
    }
}

/** Bouton d'un clavier en ligne (maths). */
@Composable
private fun MathKey(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Duo.textDark,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .background(if (selected) Duo.blueLight else Duo.gray100, RoundedCornerShape(8.dp))
            .border(1.dp, Duo.borderLight, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp)
    )
}

// Réponse ouverte corrigée par l'IA : grand champ de saisie.
@Composable
private fun OpenAnswerView(
    ex: OpenAnswer, locked: Boolean, language: String, onAnswer: (UserAnswer) -> Unit
) {
    InstructionTitle(ex.instruction)
    QuestionBubble(ex.question, language)
    // The symbol row is offered only outside language courses, and only when the question or the
    // model answer contains a digit or an operator.
    AnswerField(locked, onAnswer, width = 140.dp, maxLines = 18,
        capitalization = KeyboardCapitalization.Sentences,
        math = !isLanguageCourse(language) && (looksMathematical(ex.question) || looksMathematical(ex.modelAnswer)))
    Text(
        "🤖 Ta réponse sera corrigée par l'IA.",
        fontSize = 13.sp, color = Duo.textLight,
        modifier = Modifier.padding(top = 8.dp)
    )
}
