package fr.renvafen.revisions

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcher

import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.LocalFamily
import fr.renvafen.revisions.data.LocalSettings
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.ping
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.ui.components.RevisionsTheme

/**
 * Vrai quand le mode parent est actif.
 */
val LocalParentMode = staticCompositionLocalOf { false }

/**
 * Point d'entrée de l'UI : déclare les dépendances via CompositionLocal (plateforme,
 * synchro, réglages, mode parent, famille) pour les mettre à disposition de tous les écrans.
 */
@Composable
fun App(platform: Platform, navigator: Navigator) {
    // On installe le fetcher réseau Ktor pour télécharger les images via HTTP/HTTPS.
    val ktorLoaderFactory = remember {
        { context: Context ->
            ImageLoader.Builder(context)
                .components { add(KtorNetworkFetcher.factory(), Uri::class) }
                .build()
        }
    }
    setSingletonImageLoaderFactory(ktorLoaderFactory)

    // Catalog.init runs before Family is built, and remember keeps both to a single run per
    // composition.
    val family = remember { Catalog.init(platform.store); Family(platform.store, platform.clock) }
    val settings = remember { AppSettings(platform.store, platform.config) }
    // Backend callbacks only set flags on settings, and reading settings.config lazily picks up
    // later edits.
    val repository = remember {
        // Code famille refusé ou famille inactive : on le signale aux réglages.
        val backend = Backend(
            config = { settings.config },
            onInvalidFamilyCode = { settings.familyCodeRejected = true },
            onFamilyInactive = { settings.familyInactive = it },
        )
        // The trailing lambda lets the repository reschedule reminders without depending on the
        // platform.
        SyncRepository(backend, family) { platform.reminders.reschedule() }
    }
    // Une fois la configuration complète : rafraîchissement puis ping de l'appareil.
    LaunchedEffect(settings.isComplete) {
        // The effect also runs when isComplete is false and reruns on every change, so this guard
        // limits refresh and ping to the complete state.
        if (settings.isComplete) {
            repository.refreshAsync()
            // Silencieux : best-effort, une panne ne doit jamais bloquer l'élève.
            runCatching {
                repository.ping(
                    platform.store,
                    platform = if (platform.installUpdate != null) "android" else "web",
                    version = platform.appVersion.ifBlank { "web" },
                )
            }
        }
    }

    // Mode parent : état local, diffusé via LocalParentMode.
    var parentMode by remember { mutableStateOf(false) }
    // Update checks stay off until the content enables them.
    var updateChecksAllowed by remember { mutableStateOf(false) }

    // LocalParentMode is a static local, so toggling parentMode recomposes the whole content below
    // rather than only its readers.
    CompositionLocalProvider(
        LocalPlatform provides platform,
        LocalSync provides repository,
        LocalSettings provides settings,
        LocalParentMode provides parentMode,
        LocalFamily provides family,
    ) {
        RevisionsTheme {
            Surface(Modifier.fillMaxSize(), color = Color.White) {
                appContent(
                    navigator, settings, repository, family,
                    parentMode, { parentMode = it },
                    updateChecksAllowed, { updateChecksAllowed = it },
                )
            }
        }
    }
}
