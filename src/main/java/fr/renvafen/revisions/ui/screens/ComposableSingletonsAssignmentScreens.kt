/*
 * Holds fixed composable slot lambdas with French text for dialogs. The button labels take a
 * RowScope receiver, while the text-field label and placeholder take none. Each is a top-level
 * val, so every caller gets the same lambda instance rather than building a new one on each
 * recomposition.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import fr.renvafen.revisions.ui.components.Duo

/**
 * Only the delete label is coloured, bold in Duo.RedDark, which sets it apart from the plain
 * cancel labels.
 */
internal val deleteConfirmText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Supprimer", color = Duo.RedDark, fontWeight = FontWeight.Bold)
}

internal val deleteDismissText: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Annuler")
}

internal val messageLabel: @Composable (() -> Unit) = @Composable {
    Text("Message (facultatif)")
}

internal val messagePlaceholder: @Composable (() -> Unit) = @Composable {
    Text("Ex. avant le contrôle de vendredi")
}

/**
 * OK is bold but keeps the default text colour, unlike the red delete label.
 */
internal val okConfirmText: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "OK", fontWeight = FontWeight.Bold)
}

internal val okDismissText: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Annuler")
}

// Slot that renders nothing
internal val emptyConfirmButton: @Composable (() -> Unit) = @Composable {
    
}

internal val emptyDialogDismissText: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Annuler")
}
