package fr.renvafen.revisions.platform

/** Paramètres propres à une installation (serveur Supabase, secret d'accès). */
data class AppConfig(
    /** URL de base du serveur Supabase. */
    val supabaseUrl: String,
    /** Secret partagé d'accès aux données. */
    val appSecret: String,
) {
    val isConfigured: Boolean get() = supabaseUrl.isNotBlank() && appSecret.isNotBlank()
}
