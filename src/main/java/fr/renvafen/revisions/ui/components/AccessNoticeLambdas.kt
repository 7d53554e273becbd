package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Libellé « J'ai compris » (gras, teinte bleue foncée) du bouton de l'avis d'accès. */
internal val accessNoticeConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("J'ai compris", color = Duo.blueDark, fontWeight = FontWeight.Bold)
}
