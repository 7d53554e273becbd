/*
 * Lists the scan screen's states as a sealed set, so a when over them must cover each one.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.TheoryCard

internal sealed interface ScanState {
    data object Choosing : ScanState
    data class Preview(val pages: List<ByteArray>) : ScanState
    data object Scanning : ScanState
    data class Generating(val pages: Int) : ScanState
    /**
     * Its theory, exercises and nullable scan id are what the save functions send to the
     * repository.
     */
    data class Review(
        val generated: GeneratedLesson,
        val scanId: String?,
        val theory: List<TheoryCard>,
        val exercises: List<Exercise>,
    ) : ScanState
    data class Failed(val message: String) : ScanState
}
