package fr.renvafen.revisions

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.resources.Res
import fr.renvafen.revisions.resources.forest_background
import fr.renvafen.revisions.ui.components.UpdateBanner
import fr.renvafen.revisions.ui.screens.CreateFamilyScreen
import fr.renvafen.revisions.ui.screens.FamilyPendingScreen
import fr.renvafen.revisions.ui.screens.SetupScreen
import org.jetbrains.compose.resources.painterResource

@Composable
private fun AppBody(
    settings: AppSettings,
    navigator: Navigator,
    repository: SyncRepository,
    showSetupState: MutableState<Boolean>,
    family: Family,
    screenFlagState: MutableState<Boolean>
) {
    // The flag lives in the caller's state, so it keeps its value when this body leaves and
    // re-enters composition.
    var showSetup by showSetupState
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Image(
            painter = painterResource(Res.drawable.forest_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The background fills the whole window, including insets. The content is capped at 640dp
        // and padded clear of system bars and cutouts.
        Box(
            Modifier.fillMaxHeight().widthIn(max = 640.dp).fillMaxWidth().safeDrawingPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters: incomplete settings win over a pending family, which wins over
            // a rejected code. Only the first matching branch is shown.
            when {
                !settings.isComplete -> {
                    if (showSetup) {
                        // Cancelling returns to SetupScreen. On success, a non-null familyInactive
                        // sends later recompositions to FamilyPendingScreen once settings are
                        // complete, not to the main screens.
                        CreateFamilyScreen(settings, { showSetup = false }, {
                            showSetup = false
                            settings.familyInactive = "family_pending"
                            navigator.resetTo(Screen.Profiles)
                        })
                    } else {
                        SetupScreen(settings, onDone = { navigator.resetTo(Screen.Profiles) }, onOpenSettingsDirect = { showSetup = true })
                    }
                }
                settings.familyInactive != null -> {
                    // Leaving resets navigation to Profiles and starts a refresh.
                    FamilyPendingScreen(settings, onLeave = { navigator.resetTo(Screen.Profiles); repository.refreshAsync() })
                }
                settings.familyCodeRejected -> {
                    SetupScreen(
                        settings = settings,
                        onDone = { navigator.resetTo(Screen.Profiles); repository.refreshAsync() },
                        errorMessage = "Le code famille a été changé. Demandez le nouveau code à un parent (Espace parents → Sécurité) et saisissez-le ci-dessous."
                    )
                }
                else -> {
                    Column(Modifier, Arrangement.Top, Alignment.Start) {
                        UpdateBanner(baseUrl = settings.config.supabaseUrl)
                        // weight(1f) gives the screens the height left below the banner. Each
                        // change of navigator.current cross-fades.
                        AnimatedContent(
                            targetState = navigator.current,
                            modifier = Modifier.weight(1f),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "screen"
                        ) { screen ->
                            ScreenContent(screen, navigator, family.current, repository) { value -> screenFlagState.value = value }
                        }
                    }
                }
            }
        }
    }
}
