package fr.renvafen.revisions.data

import androidx.compose.runtime.staticCompositionLocalOf

// Accès global aux réglages (CompositionLocal).
val LocalSettings = staticCompositionLocalOf<AppSettings> {
    // Reading it without a provider fails immediately; there is no default.
    error("AppSettings not provided")
}
