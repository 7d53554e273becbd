package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Barre de défilement de la plateforme, dessinée par ScrollColumn au-dessus de son contenu.
 */
@Composable
fun BoxScope.PlatformScrollbar(state: ScrollState) {
    // Nothing is drawn on Android
}
