/*
 * Holds fixed composable lambdas for button labels, one dialog title and two empty dialog slots,
 * each stored as a property of a single object that is built when first accessed. Every lambda
 * takes no arguments, so its text, colour and weight are the same on every call. Most entries use
 * a RowScope receiver, while the two empty slots and the history title take no receiver. No code
 * in the object reassigns any property, so all readers share one instance per entry.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo

/**
 * Contenus composables partagés (libellés de boutons, titres) utilisés par l'écran ParentDashboard.
 */
object `ComposableSingletons$ParentDashboardKt` {

    /**
     * Each label is built once and held here, so every call site gets the same lambda instance
     * instead of a new one per recomposition.
     */
    internal var refreshIconLabel: @Composable RowScope.() -> Unit = {
        Text(text = "🔄", fontSize = 18.sp)
        }
        /**
         * The private setter stops code outside this object from replacing the lambda. Every
         * property below uses the same pattern.
         */
        private set


    /**
     * The RowScope receiver matches the content slot type of Material3 buttons.
     */
    internal var switchLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Changer ⇄",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    /**
     * Same text as historyDialogTitle, but this one has a RowScope receiver and Bold weight
     * instead of ExtraBold, so the two are not interchangeable.
     */
    internal var reviewHistoryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🕘 Historique des points à revoir",
            color = Duo.blueDark,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var viewLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Voir",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var previewLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "👀 Aperçu",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    /**
     * Same colour and weight as switchLabel, without the ⇄ arrow.
     */
    internal var changeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Changer",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var dueDateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "📅 Échéance",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    /**
     * Starts with the same words as resetOrderLabel, but is red and bold and has no parenthetical
     * text.
     */
    internal var clearOrderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕ Ordre normal",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    /**
     * Only label in the object coloured with Duo.textLight.
     */
    internal var skipLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⏭ Passer",
            color = Duo.textLight,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var redoLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Faire refaire",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    /**
     * Sets a 13 sp size and no font weight, unlike the other coloured labels, which set a weight
     * and keep the default size.
     */
    internal var editLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Modifier",
            color = Duo.blue,
            fontSize = 13.sp
            )
        }
        private set


    // Emplacement volontairement vide.
    internal var emptyOrderDialogSlot: @Composable () -> Unit = {
        }
        /**
         * The type is () -> Unit with no receiver, and the body is empty, so the slot draws
         * nothing wherever it is placed.
         */
        private set


    /**
     * The three "Annuler" labels and the three "Fermer" labels stay separate instances.
     */
    internal var orderDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
        }
        private set


    /**
     * Only coloured label without a font weight. The parenthetical is fixed text, and no condition
     * here checks lesson progress.
     */
    internal var resetOrderLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "↺ Ordre normal (première leçon pas encore faite)",
            color = Duo.blue
            )
        }
        private set


    // Emplacement volontairement vide.
    internal var emptyDeadlineDialogSlot: @Composable () -> Unit = {
        }
        private set


    internal var deadlineDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
        }
        private set


    /**
     * Red and bold like viewLabel. resetDialogCancelLabel, the next property, has no colour or
     * weight.
     */
    internal var resetConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Réinitialiser",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var resetDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
        }
        private set


    internal var lessonDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
        }
        private set


    /**
     * Only label coloured with Duo.greenDark.
     */
    internal var validateAndCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✅ Valider et clôturer",
            color = Duo.greenDark,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var reviewDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
        }
        private set


    /**
     * Only label coloured with Duo.text.
     */
    internal var requestReviewLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "📌 Demander une révision de cette leçon",
            color = Duo.text,
            fontWeight = FontWeight.Bold
            )
        }
        private set


    internal var historyDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
        }
        private set


    /**
     * Apart from the two empty slots, this is the only entry without a RowScope receiver, and the
     * only one using ExtraBold.
     */
    internal var historyDialogTitle: @Composable () -> Unit = {
        Text(
            text = "🕘 Historique des points à revoir",
            fontWeight = FontWeight.ExtraBold
            )
        }
        private set
}
