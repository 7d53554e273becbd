/*
 * Orders admin families newest first by creation time.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import kotlin.comparisons.compareValues

internal class CreatedAtDescending : Comparator<AdminFamily> {
    /**
     * Putting b before a makes later createdAt values sort earlier.
     */
    override fun compare(a: AdminFamily, b: AdminFamily): Int = compareValues(b.createdAt, a.createdAt)
}
