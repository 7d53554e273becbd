package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Contenu vide pour un slot `RowScope`. */
internal val componentsEmptyScopeContent: @Composable RowScope.() -> Unit = {}

/** Libellé « OK » (gras) d'un bouton de fermeture. */
internal val componentsOkLabel: @Composable RowScope.() -> Unit = { Text("OK", fontWeight = FontWeight.Bold) }

/** Titre « Bientôt disponible 📷 » (gras). */
internal val componentsComingSoonText: @Composable () -> Unit = { Text("Bientôt disponible 📷", fontWeight = FontWeight.ExtraBold) }

/** Texte d'information sur le scan des cours. */
internal val componentsScanInfoText: @Composable () -> Unit = {
    Text("Le scan des cours avec l'appareil photo et la génération automatique des leçons arrivent dans la prochaine version.")
}
