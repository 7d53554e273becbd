/*
 * Shows dismissible warning cards about AI spending, plus a one-line note when the AI features are
 * paused. AccessNotice reads today's epoch day from the platform clock and checks the platform
 * store to see whether each card was already dismissed today. It then loads the family status once
 * and shows a card for each condition that holds. Dismissing a card writes today's day into the
 * store, so the card stays hidden until the day changes. AiPausedNote works on its own and depends
 * only on AiCredit.paused.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.data.AiCredit
import fr.renvafen.revisions.data.FamilyStatus
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.dollars
import fr.renvafen.revisions.data.familyStatus
import fr.renvafen.revisions.platform.LocalPlatform

/**
 * Rappels affichés quand le crédit IA de la famille est bas ou, pour l'admin,
 * quand le solde du compte Claude passe sous le seuil d'alerte.
 */
@Composable
fun AccessNotice() {
    val platform = LocalPlatform.current
    val repo = LocalSync.current
    // The day is kept as the epoch-day number in string form and compared by string equality. For
    // example, a stored "19800" against a today of "19801" makes the card visible again.
    val today = platform.clock.todayEpochDay().toString()
    // Fermeture pour la journée : redevient visible le lendemain.
    var creditDismissed by remember {
        // remember runs this store check only once, when the composable enters the composition. A
        // day change while the screen stays open does not bring the card back.
        mutableStateOf(platform.store.getString(KEY_CREDIT_DISMISSED_DAY) == today)
    }
    var claudeDismissed by remember {
        mutableStateOf(platform.store.getString(KEY_CLAUDE_DISMISSED_DAY) == today)
    }
    // The status starts as null and stays null if loading fails, so no card can appear before the
    // data arrives.
    var status by remember { mutableStateOf<FamilyStatus?>(null) }
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) fetches the status only once per composition. runCatching turns any
        // exception from familyStatus into null, which hides both cards.
        status = runCatching { familyStatus(repo) }.getOrNull()
    }
    // This early return shows nothing while the status is missing.
    val st = status ?: return

    // Alerte côté famille : crédit IA bas (seuil fixe).
    val credit = st.aiCreditCents
    // A null credit never triggers the card. The check is strict, so 49 cents shows the card and
    // 50 does not.
    if (credit != null && credit < LOW_CREDIT_CENTS && !creditDismissed) {
        // A credit of zero or below switches the card to the "paused" title and wording.
        val empty = credit <= 0
        Notice(
            title = if (empty) "🤖 Les fonctions d'IA sont en pause" else "🤖 Le crédit IA est presque épuisé",
            text = "Révisions utilise l'intelligence artificielle pour créer les leçons à partir de vos " +
                "photos et corriger les réponses, et cela a un coût. " +
                (if (empty) "Pour les réactiver, " else "Pour continuer à en profiter, ") +
                "contactez l'administrateur de l'app. Tout le reste de l'app continue de fonctionner " +
                "normalement.",
            background = Duo.blueLight,
            onDismiss = {
                platform.store.putString(KEY_CREDIT_DISMISSED_DAY, today)
                creditDismissed = true
            },
        )
    }

    // Alerte côté admin : compte Claude sous le seuil d'alerte.
    val claudeBalance = st.claudeBalanceCents
    val claudeAlert = st.claudeAlertCents
    // All three values must be present for the admin card. The comparison is strict, so a balance
    // equal to the alert level shows nothing. Both cards can appear together, stacked in this
    // order.
    if (st.isAdmin && claudeBalance != null && claudeAlert != null &&
        claudeBalance < claudeAlert && !claudeDismissed
    ) {
        Notice(
            title = "💳 Solde du compte Claude bas : ${dollars(claudeBalance)}",
            text = "Estimation sous le seuil d'alerte (${dollars(claudeAlert)}). Rechargez le compte " +
                "dans la console Anthropic (Settings → Billing), puis notez le rechargement dans " +
                "l'administration.",
            background = Duo.redLight,
            onDismiss = {
                platform.store.putString(KEY_CLAUDE_DISMISSED_DAY, today)
                claudeDismissed = true
            },
        )
    }
}

@Composable
private fun Notice(title: String, text: String, background: Color, onDismiss: () -> Unit) {
    // The first padding sits outside the coloured shape and leaves a 12 dp gap below the card. The
    // second padding, 14 dp, is inside the shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(background, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Duo.text, fontWeight = FontWeight.ExtraBold)
        Text(
            text,
            color = Duo.text,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = accessNoticeConfirmLabel)
    }
}

/**
 * Indication affichée quand les fonctions d'IA sont en pause (crédit IA épuisé).
 * Rien sinon.
 */
@Composable
fun AiPausedNote(modifier: Modifier = Modifier) {
    // When the AI is not paused, this composable emits no UI at all, so it takes up no space.
    if (!AiCredit.paused) return
    Text(
        "🤖 Fonctions d'IA en pause : le crédit IA de la famille est épuisé. Pour les réactiver, " +
            "contactez l'administrateur de l'app.",
        color = Duo.redDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

/** Seuil (en centimes) sous lequel le crédit IA est considéré comme bas. */
private const val LOW_CREDIT_CENTS = 50

/** Jour (epochDay) où l'alerte crédit IA a été fermée. */
private const val KEY_CREDIT_DISMISSED_DAY = "access_notice_dismissed_day"

/** Jour (epochDay) où l'alerte compte Claude a été fermée (admin). */
private const val KEY_CLAUDE_DISMISSED_DAY = "claude_notice_dismissed_day"
