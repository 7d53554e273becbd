package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Bouton « Plus tard » (couleur atténuée) de la bannière de mise à jour. */
internal val updateBannerLaterLabel: @Composable RowScope.() -> Unit = { Text("Plus tard", color = Duo.textLight) }

/** Bouton « Mettre à jour » (gras, teinte bleue foncée) de la bannière. */
internal val updateBannerUpdateLabel: @Composable RowScope.() -> Unit = { Text("Mettre à jour", color = Duo.blueDark, fontWeight = FontWeight.ExtraBold) }
