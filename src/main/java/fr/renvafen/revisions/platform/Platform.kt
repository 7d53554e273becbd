package fr.renvafen.revisions.platform

import androidx.compose.runtime.staticCompositionLocalOf

/** Ce que l'hôte (l'activité Android) fournit à l'UI. */
class Platform(
    val store: KeyValueStore,
    val clock: AppClock,
    val config: AppConfig,
    val speaker: Speaker,
    val translator: WordTranslator?,
    val scanner: DocumentScanner,
    val reminders: Reminders,
    val biometrics: ParentBiometrics = NoBiometrics,
    /** Version installée ; vide si inconnue. */
    val appVersion: String = "",
    /** Télécharge et installe l'APK donné ; renvoie un message d'erreur, ou null. Null : pas d'installeur. */
    val installUpdate: (suspend (apkUrl: String) -> String?)? = null,
    val shareText: (String) -> Unit,
    val openUrl: (String) -> Unit,
)

val LocalPlatform = staticCompositionLocalOf<Platform> { error("Platform not provided") }
