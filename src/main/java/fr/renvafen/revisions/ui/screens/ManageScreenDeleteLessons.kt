/*
 * Deletes each given lesson in turn, keeps going past failures, and posts a notice counting the
 * successful deletions against the total.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson

internal suspend inline fun manageScreenDeleteLessons(
    extra: List<Lesson>,
    scope: RowScope,
    repository: SyncRepository,
    noticeState: MutableState<String?>,
) {
    var ok = 0
    var lastErr: String? = null
    for (l in extra) {
        // Each failure is left out of the count and its message replaces lastErr, so only the last
        // error appears.
        runCatching { repository.delete("lesson", l.id) }
            .onSuccess { ok++ }
            .onFailure { lastErr = it.message }
    }
    // With no failures the suffix is empty; for example, 2 of 3 deleted gives the count line plus
    // one warning line.
    val err = lastErr?.let { "\n⚠️ $it" } ?: ""
    noticeState.value = "🧹 $ok leçon(s) en double retirée(s) sur ${extra.size}.$err"
}
