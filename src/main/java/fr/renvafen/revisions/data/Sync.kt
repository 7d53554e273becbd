package fr.renvafen.revisions.data

import androidx.compose.runtime.staticCompositionLocalOf

internal const val AUTO_VARIANT_ROUNDS = 2

/** The sync repository, read by screens with `LocalSync.current`. */
val LocalSync = staticCompositionLocalOf<SyncRepository> {
    // Reading LocalSync with no provider above throws instead of returning a default.
    error("SyncRepository not provided")
}
