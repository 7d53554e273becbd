/*
 * Orders admin families by total donated cents, highest first.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import kotlin.comparisons.compareValues

internal class DonatedCentsDescending : Comparator<AdminFamily> {
    /**
     * Reversed arguments put 1000 donated ahead of 250.
     */
    override fun compare(a: AdminFamily, b: AdminFamily): Int = compareValues(b.totalDonatedCents, a.totalDonatedCents)
}
