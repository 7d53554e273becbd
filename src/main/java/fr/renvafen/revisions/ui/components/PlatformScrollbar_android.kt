package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * This is the Android actual for the expect declaration, needed for common code to compile on this
 * target.
 */
@Composable
actual fun BoxScope.PlatformScrollbar(state: ScrollState) {
    // Nothing is drawn on Android
}
