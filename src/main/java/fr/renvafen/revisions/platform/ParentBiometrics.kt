package fr.renvafen.revisions.platform

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

// Biométrie pour le mot de passe parental.
interface ParentBiometrics {
    /**
     * Availability is fixed for the instance, while enabled state is queried on each call.
     */
    val isAvailable: Boolean
    fun isEnabled(): Boolean

    // Mémorise le jeton sous biométrie.
    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    suspend fun save(token: String): Boolean

    // Relit le jeton mémorisé, ou null.
    suspend fun read(): String?

    fun clear()
}
