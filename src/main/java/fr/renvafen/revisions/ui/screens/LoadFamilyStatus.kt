package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.familyStatus

// Lecture de l'état de la famille ; un échec est ignoré.
suspend fun loadFamilyStatus(sync: SyncRepository) { runCatching { familyStatus(sync) } }
