package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Label « Fermer » (gras) du bouton de fermeture des notes de version. */
internal val releaseNotesCloseLabel: @Composable RowScope.() -> Unit = { Text("Fermer", fontWeight = FontWeight.Bold) }

/** Titre « 🆕 Nouveautés » (gras) des notes de version. */
internal val releaseNotesTitle: @Composable () -> Unit = { Text("🆕 Nouveautés", fontWeight = FontWeight.ExtraBold) }
