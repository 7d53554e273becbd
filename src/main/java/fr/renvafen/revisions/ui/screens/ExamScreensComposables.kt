/*
 * Provides fixed French text labels as composables for two exam-deletion dialogs, the OK and
 * cancel buttons of picker dialogs, and a session's skip and restore buttons. Most are RowScope
 * extensions, so they can only be called inside a RowScope, such as a Material 3 button's content
 * slot. The two message functions have no receiver and can be called from any composable. None
 * hold state or need a call order; each emits one Text.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.ui.components.Duo

// ═════════════════════════════════════════════════════════════════════
// Contenus composables du dialogue de suppression d'un contrôle (ExamScreens.kt).
// ═════════════════════════════════════════════════════════════════════

@Composable
fun RowScope.examDeleteConfirmLabel() = Text("Supprimer", color = Duo.redDark, fontWeight = FontWeight.Bold)

/**
 * Uses the theme's default style, so only the confirm label is shown in red bold.
 */
@Composable
fun RowScope.examDeleteCancelLabel() = Text("Annuler")

/**
 * Has no RowScope receiver, so it can be called from any composable content, not only a row.
 */
@Composable
fun examDeleteMessage() = Text("Les séances prévues et les rappels de ce contrôle seront supprimés.")

// ═════════════════════════════════════════════════════════════════════
// Boutons OK / Annuler d'autres dialogues de ExamScreens.kt.
// ═════════════════════════════════════════════════════════════════════

@Composable
fun RowScope.pickerOkLabel() = Text("OK")

@Composable
fun RowScope.pickerCancelLabel() = Text("Annuler")

/**
 * Emits the same text as pickerOkLabel, just as the next function matches pickerCancelLabel.
 */
@Composable
fun RowScope.secondPickerOkLabel() = Text("OK")

@Composable
fun RowScope.secondPickerCancelLabel() = Text("Annuler")

// ═════════════════════════════════════════════════════════════════════
// Boutons Sauter / Rétablir d'une séance.
// ═════════════════════════════════════════════════════════════════════

@Composable
fun RowScope.skipLabel() = Text("Sauter", color = Duo.blue, fontSize = 13.sp)

/**
 * Shares skipLabel's blue 13 sp style; only the text differs.
 */
@Composable
fun RowScope.restoreLabel() = Text("Rétablir", color = Duo.blue, fontSize = 13.sp)

// ═════════════════════════════════════════════════════════════════════
// Contenus composables d'un second dialogue de suppression d'un contrôle.
// ═════════════════════════════════════════════════════════════════════

@Composable
fun RowScope.detailDeleteConfirmLabel() = Text("Supprimer", color = Duo.redDark, fontWeight = FontWeight.Bold)

@Composable
fun RowScope.detailDeleteCancelLabel() = Text("Annuler")

/**
 * Its text matches examDeleteMessage word for word, but editing one does not change the other.
 */
@Composable
fun detailDeleteMessage() = Text("Les séances prévues et les rappels de ce contrôle seront supprimés.")
