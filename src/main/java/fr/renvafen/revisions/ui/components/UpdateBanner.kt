/*
 * Shows a banner when the server offers a newer release and lets the user install it with one tap.
 * The composable first reads the platform's install hook and draws nothing if the platform has
 * none. A keyed effect asks AppUpdate for a release newer than the running app version, and
 * nothing is drawn while that result is null. Tapping install sets a busy flag, which hides both
 * buttons, and starts the install in the composition's coroutine scope. Whatever text the install
 * hook returns is shown under the row.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.AppRelease
import fr.renvafen.revisions.data.AppUpdate
import fr.renvafen.revisions.platform.LocalPlatform
import kotlinx.coroutines.launch

/**
 * Signale qu'une version plus récente est disponible sur le serveur
 * (cf. [AppUpdate]) et permet d'en lancer l'installation en un appui.
 */
@Composable
fun UpdateBanner(serverUrl: String) {
    val platform = LocalPlatform.current
    // A null hook means this platform has no way to install updates, so the banner is skipped
    // entirely.
    val installUpdate = platform.installUpdate ?: return

    var release by remember { mutableStateOf<AppRelease?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The effect is keyed on serverUrl, so the check runs once per server address rather than on
    // each recomposition.
    LaunchedEffect(serverUrl) {
        release = AppUpdate.check(serverUrl, platform.appVersion)
    }

    // Null covers both a check that has not finished and a check that found no newer release. The
    // later button also sets it back to null, which hides the banner until the check runs again.
    val current = release ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Duo.blueLight, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = if (busy) "Téléchargement de la version ${current.versionName}…"
                       else "Nouvelle version ${current.versionName} disponible",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Duo.text,
                modifier = Modifier.weight(1f),
            )
            // Both buttons are hidden while busy, so a second install cannot be started from this
            // banner.
            if (!busy) {
                TextButton(onClick = { release = null }) { Text("Plus tard") }
                TextButton(onClick = {
                    busy = true
                    message = null
                    scope.launch {
                        // The string returned by the hook replaces the message, and a null result
                        // leaves the area below the row empty.
                        message = installUpdate(AppUpdate.storageUrl(serverUrl, current.apk))
                        busy = false
                    }
                }, content = updateBannerUpdateLabel)
            }
        }
        message?.let {
            Text(
                text = it,
                fontSize = 13.sp,
                color = Duo.text,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
    }
}
