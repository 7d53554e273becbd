package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.SyncRepository

// Any failure of the deletion is ignored.
suspend fun deleteExamQuietly(repository: SyncRepository, exam: Exam) {
    // runCatching swallows every Throwable, coroutine cancellation included, so nothing reaches
    // the caller.
    runCatching { repository.deleteExam(exam.id) }
}
