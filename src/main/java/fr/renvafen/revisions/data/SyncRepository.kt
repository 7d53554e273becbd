package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Chef d'orchestre de la synchro.
 */
class SyncRepository(
    val backend: Backend,
    private val family: Family,
    private val onChanged: () -> Unit = {}
) {
    private val scope = MainScope()
    private val mutex = Mutex()

    var status: SyncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle)
        private set

    private val variantRequests = mutableSetOf<String>()

    /** Rafraîchissement en arrière-plan (non bloquant). */
    fun refreshAsync() {
        scope.launch {
            // Each step is caught on its own, so a failed refresh still requests variants and no
            // exception escapes the coroutine.
            runCatching { refresh() }
            runCatching { requestVariantsIfNeeded() }
        }
    }

    /** Ids enfant pour le sync : tous les enfants, ou à défaut l'enfant courant. */
    private fun childIds(): List<String> {
        val all = family.children.map { it.id }
        // With no children listed, fall back to the current child, so the list is never empty.
        return all.ifEmpty { listOf(family.currentChildId) }
    }

}
