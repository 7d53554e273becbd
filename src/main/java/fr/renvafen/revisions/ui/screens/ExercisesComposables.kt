/*
 * Provides the speaker and turtle emoji icons as BoxScope extensions, callable only inside a
 * BoxScope, plus a receiver-less placeholder text for the answer field.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// ═════════════════════════════════════════════════════════════════════
// Contenus composables des boutons d'écoute et du champ de réponse
// (Exercises.kt).
// ═════════════════════════════════════════════════════════════════════

@Composable
fun BoxScope.speakerIcon() = Text("🔊", fontSize = 44.sp)

/**
 * Drawn at 30 sp, smaller than the 44 sp speaker icon.
 */
@Composable
fun BoxScope.turtleIcon() = Text("🐢", fontSize = 30.sp)

@Composable
fun answerPlaceholder() = Text("Écris ta réponse…")
