/*
 * Orders admin families by AI spend in cents, largest first.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import kotlin.comparisons.compareValues

internal class AiSpentDescending : Comparator<AdminFamily> {
    /**
     * Swapped arguments reverse the order, so 500 sorts before 200.
     */
    override fun compare(a: AdminFamily, b: AdminFamily): Int = compareValues(b.aiTotalSpentCents, a.aiTotalSpentCents)
}
