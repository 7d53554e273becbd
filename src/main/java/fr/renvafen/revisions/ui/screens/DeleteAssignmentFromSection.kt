package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.SyncRepository

// Suppression d'une revue depuis la liste ; un échec est ignoré.
suspend fun deleteAssignmentFromSection(sync: SyncRepository, assignment: Assignment) { runCatching { sync.deleteAssignment(assignment.id) } }
