package fr.renvafen.revisions.platform

/** Paramètres propres à une installation (serveur Supabase, secret d'accès). */
data class AppConfig(
    /** URL de base du serveur Supabase. */
    val supabaseUrl: String,
    /** Secret partagé d'accès aux données. */
    val appSecret: String,
) {
    val isConfigured: Boolean get() = supabaseUrl.isNotBlank() && appSecret.isNotBlank()

    /** Call form of [isConfigured]; the JVM name keeps it apart from the property's getter. */
    @JvmName("isConfiguredNow")
    fun isConfigured(): Boolean = isConfigured
}
