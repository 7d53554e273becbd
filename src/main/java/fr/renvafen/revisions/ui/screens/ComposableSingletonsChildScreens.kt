/*
 * Holds fixed composable slots for the child screens: a banner and an icon with BoxScope
 * receivers, and a cancel label with a RowScope receiver. The banner reads Catalog.allLessons each
 * time it composes, so its text follows the catalog contents.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.ui.components.Duo

internal val lessonsDoneBanner: @Composable (BoxScope.() -> Unit) = @Composable {
    // An empty catalog shows the prompt to scan a first lesson. Any non-empty catalog shows the
    // all-lessons-finished message, because this slot never checks progress itself.
    Text(
        text = if (Catalog.allLessons.isEmpty()) "\uD83D\uDCF7 Scanne ton premier cours pour commencer !" else "\uD83C\uDF89 Toutes les leçons sont terminées !",
        modifier = Modifier.padding(20.dp),
        color = Duo.GreenDark,
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

internal val trophyIcon: @Composable (BoxScope.() -> Unit) = @Composable {
    Text(text = "\uD83C\uDFC6", fontSize = 34.sp)
}

internal val childCancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Annuler")
}
