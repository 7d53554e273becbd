/*
 * Shows a small clickable version label and a dialog that lists release notes read from a bundled
 * JSON resource. VersionLabel owns the open flag and checks it against the version stored on the
 * platform, so the dialog can open by itself after an update. ReleaseNotesDialog loads the notes
 * and the family admin status once when it appears, showing a loading text until the notes arrive.
 * It then prints each note with a header and its visible items, and its close button or outside
 * tap calls back to clear the flag.
 */
package fr.renvafen.revisions.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.renvafen.revisions.data.familyStatus
import fr.renvafen.revisions.data.LocalSync
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.resources.Res
import kotlinx.serialization.json.Json

/** Libellé de version discret ; un clic ouvre une fenêtre avec l'historique des nouveautés. */
@Composable
fun VersionLabel(version: String, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    val store = LocalPlatform.current.store
    // Ouverte d'elle-même une fois par nouvelle version : pas au premier lancement, où rien n'est encore noté.
    LaunchedEffect(version) {
        val seen = store.getString(KEY_NOTES_SEEN_VERSION)
        // The version is recorded before deciding whether to open, so the next launch reads it
        // back and the dialog does not open again for the same version.
        if (seen != version) store.putString(KEY_NOTES_SEEN_VERSION, version)
        // With stored "1.3" and version "1.4" the dialog opens; with nothing stored (null) or the
        // same version, it stays closed.
        if (seen != null && seen != version) open = true
    }
    Text(
        "Version $version · nouveautés",
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { open = true }
            .padding(6.dp),
        color = Duo.grayDark,
        fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
    )
    // The dialog exists only while open, so each opening starts with fresh remembered state and
    // reloads the notes.
    if (open) ReleaseNotesDialog(current = version, onDismiss = { open = false })
}

@Composable
private fun ReleaseNotesDialog(current: String, onDismiss: () -> Unit) {
    val repository = LocalSync.current
    // Null means not loaded yet, which is distinct from the empty list produced after a failure.
    var notes by remember { mutableStateOf<List<ReleaseNote>?>(null) }
    var isAdmin by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A missing file or malformed JSON becomes an empty list, so the loading text goes away
        // and no notes are listed.
        notes = runCatching {
            val bytes = Res.readBytes("files/release_notes.json")
            // Unknown keys are ignored, so extra fields in the JSON do not make decoding fail.
            Json { ignoreUnknownKeys = true }
                .decodeFromString<List<ReleaseNote>>(bytes.decodeToString())
        }.getOrElse { emptyList() }
        // The admin status is fetched after the notes and defaults to false on any failure, so
        // admin-only items stay hidden until and unless it resolves true.
        isAdmin = runCatching { familyStatus(repository).isAdmin }.getOrDefault(false)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        title = { releaseNotesTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val list = notes
                if (list == null) Text("Chargement…", color = Duo.textLight)
                list.orEmpty().forEach { note ->
                    // Les entrées réservées aux administrateurs ne sont montrées qu'à eux
                    val items = note.items.filter { isAdmin || !it.admin }
                    // A note whose items are all filtered out is skipped entirely, header
                    // included.
                    if (items.isEmpty()) return@forEach
                    // Date AAAA-MM-JJ affichée en JJ/MM/AAAA
                    val date = note.date.split("-").takeIf { it.size == 3 }
                        ?.let { " · ${it[2]}/${it[1]}/${it[0]}" } ?: ""
                    // A note whose version is the current one or a dotted prefix of it is marked, e.g. note
                    // "1.4" for current "1.4.2".
                    val installed = current == note.version || current.startsWith(note.version + ".")
                    // The trailing dot in the prefix test keeps note "1.4" from marking current
                    // "1.40".
                    val marker = if (installed) "  (installée)" else ""
                    Text(
                        "Version ${note.version}$date$marker",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 15.sp,
                        color = if (installed) Duo.greenDark else Duo.text,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Admin-only items get a tool prefix, so an administrator can tell them apart
                    // from ordinary entries.
                    items.forEach { item ->
                        val prefix = if (item.admin) "🛠️ " else "• "
                        Text("$prefix${item.text}", color = Duo.text, fontSize = 14.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { releaseNotesCloseLabel() } },
    )
}

/** Dernière version dont les nouveautés ont été montrées. */
private const val KEY_NOTES_SEEN_VERSION = "release_notes_seen_version"
