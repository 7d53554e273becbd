/*
 * Holds fixed French labels for buttons, text fields and a dialog title as composable lambdas,
 * each drawing one Text with an optional Duo color and font weight. Callers pass these values into
 * component slots instead of writing the lambdas inline.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import fr.renvafen.revisions.ui.components.Duo

/**
 * A Kotlin object is initialized once, on first access, so each lambda below is built a single
 * time and every caller gets the same instance.
 */
internal object ComposableSingletonsManageScreen {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these values can be
     * passed straight in as button content.
     */
    internal val copyHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\uD83D\uDCCB Copier ici", color = Duo.BlueDark)
    }

    internal val shareSendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\uD83D\uDCE4 Envoyer", color = Duo.BlueDark, fontWeight = FontWeight.Bold,)
    }

    internal val shareCopyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\uD83D\uDCCB Copier", color = Duo.BlueDark,)
    }

    internal val disableLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Désactiver", color = Duo.RedDark)
    }

    internal val editSaveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Enregistrer", fontWeight = FontWeight.Bold,)
    }

    internal val editCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    /**
     * With no receiver, this fits slots typed () -> Unit, such as a text field's label.
     */
    internal val numberFieldLabel: @Composable () -> Unit = {
        Text(text = "Numéro")
    }

    internal val partNameFieldLabel: @Composable () -> Unit = {
        Text(text = "Nom des parties (Unit, Chapitre…)")
    }

    internal val dialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val copyConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Copier", fontWeight = FontWeight.Bold,)
    }

    internal val copyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK", fontWeight = FontWeight.Bold,)
    }

    /**
     * This uses Duo.RedDark like disableLabel, and adds bold weight to set the confirmation apart
     * from its cancel label.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Supprimer", color = Duo.RedDark, fontWeight = FontWeight.Bold,)
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    /**
     * Unlike shareSendLabel, no color is given here, so the Text uses the content color it
     * inherits from its surroundings.
     */
    internal val shareDialogSendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "📤 Envoyer", fontWeight = FontWeight.Bold,)
    }

    internal val shareDialogCopyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "📋 Copier")
    }

    internal val shareDialogCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val confirmCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer", fontWeight = FontWeight.Bold,)
    }

    internal val importCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    /**
     * ExtraBold is heavier than the Bold used on confirm labels, which marks this as a title.
     */
    internal val importTitle: @Composable () -> Unit = {
        Text(text = "Importer un cours", fontWeight = FontWeight.ExtraBold,)
    }

    internal val shareCodeFieldLabel: @Composable () -> Unit = {
        Text(text = "Code de partage")
    }
}
