package fr.renvafen.revisions.platform

/**
 * An implementation that only scans needs to override scan alone; crop then yields null.
 */
interface DocumentScanner {
    // Scanne des pages et renvoie une image par page.
    suspend fun scan(): List<ByteArray>?

    // Rogne une photo au rectangle (left, top, right, bottom) tracé par
    // l'utilisateur. Par défaut, renvoie null.
    fun crop(
        page: ByteArray,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): ByteArray? = null
}
