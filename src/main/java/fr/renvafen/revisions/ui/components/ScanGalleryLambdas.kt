package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Bouton rouge « Supprimer » (gras) de la boîte de suppression d'une photo. */
internal val scanGalleryDeleteLabel: @Composable RowScope.() -> Unit = { Text("Supprimer", color = Color(0xFFEA2B2B), fontWeight = FontWeight.Bold) }

/** Libellé « Annuler » de l'autre option (sans mise en forme). */
internal val scanGalleryCancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

/** Question de suppression (« Supprimer cette photo ? », gras). */
internal val scanGalleryDeleteQuestion: @Composable () -> Unit = { Text("Supprimer cette photo ?", fontWeight = FontWeight.ExtraBold) }

/** Précision sur la portée de la suppression. */
internal val scanGalleryDeleteInfo: @Composable () -> Unit = { Text("La photo est supprimée du cours ; la théorie et les exercices de la leçon ne changent pas.") }
