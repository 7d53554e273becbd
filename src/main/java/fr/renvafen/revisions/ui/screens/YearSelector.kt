/*
 * Draws one chip per school year, sorted by position, and a tap on a chip stores that year's id in
 * Catalog.viewYearId. The chip drawn as selected is the one whose id equals Catalog.activeYearId,
 * which is read again on each recomposition. When there are no years at all, nothing is drawn, not
 * even an empty row.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.ui.components.Duo

/** Choix de l'année scolaire regardée (Catalog.viewYearId) ; rien sans année. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YearSelector(modifier: Modifier = Modifier) {
    val years = Catalog.years.sortedBy { it.position }
    // Returning early leaves no empty FlowRow taking space in the caller's layout.
    if (years.isEmpty()) return
    val active = Catalog.activeYearId
    // FlowRow wraps the chips onto further lines when they do not fit the width.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (year in years) {
            val sel = year.id == active
            // The clip and the border share the same 10 dp shape. clickable comes before padding,
            // so the whole chip, padding included, takes the tap.
            Text(
                text = "🎓 ${year.label}",
                color = if (sel) Color.White else Duo.text,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) Duo.purpleDark else Color.White)
                    .border(2.dp, if (sel) Duo.purpleDark else Duo.gray, RoundedCornerShape(10.dp))
                    .clickable { Catalog.viewYearId = year.id }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
