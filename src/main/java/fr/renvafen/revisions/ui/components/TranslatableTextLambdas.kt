package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Libellé « OK » (gras) d'un bouton. */
internal val translatableTextOkLabel: @Composable RowScope.() -> Unit = { Text("OK", fontWeight = FontWeight.Bold) }

/** Libellé « 🔊 Réécouter ». */
internal val translatableTextListenLabel: @Composable RowScope.() -> Unit = { Text("🔊 Réécouter") }

/** Libellé « 🔊 En français ». */
internal val translatableTextFrenchLabel: @Composable RowScope.() -> Unit = { Text("🔊 En français") }
