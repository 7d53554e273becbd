package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo

/**
 * Contenus composables partagés (libellés de boutons, titres) utilisés par l'écran ParentDashboard.
 */
object `ComposableSingletons$ParentDashboardKt` {

    /**
     * Each label is built once and held here, so every call site gets the same lambda instance
     * instead of a new one per recomposition. The key identifies this lambda's group in the
     * composition and is distinct from every other key in this object. Changing a key makes
     * Compose treat it as a different group. tracked=false fits these bodies because they capture
     * no state.
     */
    internal var refreshIconLabel = composableLambdaInstance(
        key=1387779376, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "🔄", fontSize = 18.sp)
        } as @Composable RowScope.() -> Unit
        /**
         * Only this object can reassign the label. Callers just read the shared instance.
         */
        private set


    /**
     * The RowScope receiver matches the content slot type of Material3 buttons. The unused
     * parameter is the receiver seen as a lambda argument.
     */
    internal var switchLabel = composableLambdaInstance(
        key=-1726744217, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Changer ⇄",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var reviewHistoryButtonLabel = composableLambdaInstance(
        key=-421709015, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "🕘 Historique des points à revoir",
            color = Duo.blueDark,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var viewLabel = composableLambdaInstance(
        key=163032419, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Voir",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var previewLabel = composableLambdaInstance(
        key=-1875633851, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "👀 Aperçu",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var changeLabel = composableLambdaInstance(
        key=-1145962948, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Changer",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var dueDateLabel = composableLambdaInstance(
        key=945566589, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "📅 Échéance",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var clearOrderLabel = composableLambdaInstance(
        key=1129908576, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "✕ Ordre normal",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var skipLabel = composableLambdaInstance(
        key=-1257871170, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "⏭ Passer",
            color = Duo.textLight,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var redoLabel = composableLambdaInstance(
        key=-1895692489, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Faire refaire",
            color = Duo.blue,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    /**
     * Unlike most action labels here, this one sets a 13 sp size and no bold weight, so it reads
     * as a smaller secondary action.
     */
    internal var editLabel = composableLambdaInstance(
        key=-2016524831, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Modifier",
            color = Duo.blue,
            fontSize = 13.sp
            )
        } as @Composable RowScope.() -> Unit
        private set


    // Emplacement volontairement vide.
    internal var emptyOrderDialogSlot = composableLambdaInstance(
        key=1963861136, tracked=false
    ) @Composable {
        } as @Composable () -> Unit
        private set


    /**
     * The three "Annuler" labels and the four "Fermer" labels stay separate instances, each with
     * its own key. Merging them would change their keys and so their group identity in the
     * composition.
     */
    internal var orderDialogCancelLabel = composableLambdaInstance(
        key=-152286479, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Annuler")
        } as @Composable RowScope.() -> Unit
        private set


    /**
     * The parenthetical text sits in the same Text as the main label, so it wraps with it inside
     * the button's row.
     */
    internal var resetOrderLabel = composableLambdaInstance(
        key=1382962830, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "↺ Ordre normal (première leçon pas encore faite)",
            color = Duo.blue
            )
        } as @Composable RowScope.() -> Unit
        private set


    // Emplacement volontairement vide.
    internal var emptyDeadlineDialogSlot = composableLambdaInstance(
        key=-1198030060, tracked=false
    ) @Composable {
        } as @Composable () -> Unit
        private set


    internal var deadlineDialogCancelLabel = composableLambdaInstance(
        key=-650224651, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Annuler")
        } as @Composable RowScope.() -> Unit
        private set


    /**
     * This confirmation label is in the same dark red as the other reset-related label, which sets
     * it apart from the blue labels.
     */
    internal var resetConfirmLabel = composableLambdaInstance(
        key=858047069, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "Réinitialiser",
            color = Duo.redDark,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var resetDialogCancelLabel = composableLambdaInstance(
        key=-180537505, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Annuler")
        } as @Composable RowScope.() -> Unit
        private set


    internal var lessonDialogCloseLabel = composableLambdaInstance(
        key=1786267786, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Fermer")
        } as @Composable RowScope.() -> Unit
        private set


    internal var validateAndCloseLabel = composableLambdaInstance(
        key=1916203975, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "✅ Valider et clôturer",
            color = Duo.greenDark,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var reviewDialogCloseLabel = composableLambdaInstance(
        key=-820868078, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Fermer")
        } as @Composable RowScope.() -> Unit
        private set


    internal var requestReviewLabel = composableLambdaInstance(
        key=-428582016, tracked=false
    ) @Composable { it: RowScope ->
        Text(
            text = "📌 Demander une révision de cette leçon",
            color = Duo.text,
            fontWeight = FontWeight.Bold
            )
        } as @Composable RowScope.() -> Unit
        private set


    internal var historyDialogCloseLabel = composableLambdaInstance(
        key=778709222, tracked=false
    ) @Composable { it: RowScope ->
        Text(text = "Fermer")
        } as @Composable RowScope.() -> Unit
        private set


    /**
     * This title has no RowScope receiver, so it fits a plain composable slot rather than a
     * button's row content. It has the same text as reviewHistoryButtonLabel but no color
     * override.
     */
    internal var historyDialogTitle = composableLambdaInstance(
        key=1249994925, tracked=false
    ) @Composable {
        Text(
            text = "🕘 Historique des points à revoir",
            fontWeight = FontWeight.ExtraBold
            )
        } as @Composable () -> Unit
        private set
}
