/*
 * Deletes a subject by its id through the sync repository, passing the "subject" kind.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Subject

internal suspend inline fun manageScreenDeleteSubject(sync: SyncRepository, subject: Subject) {
    sync.delete("subject", subject.id)
}
