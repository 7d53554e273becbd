package fr.renvafen.revisions.platform

// Implémentation sans biométrie : indisponible, rien n'est enregistré ni lu.
object NoBiometrics : ParentBiometrics {
    /**
     * Every call is a no-op: save reports failure and read finds nothing, so no token is ever
     * kept.
     */
    override val isAvailable: Boolean = false
    override fun isEnabled(): Boolean = false
    override suspend fun save(token: String): Boolean = false
    override suspend fun read(): String? = null
    override fun clear() {}
}
