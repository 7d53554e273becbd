/*
 * Sorts school years by descending position, so a year at position 3 comes before one at position
 * 1.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear

// Highest position first.
internal object SchoolYearPositionComparator : Comparator<SchoolYear> {
    override fun compare(a: SchoolYear, b: SchoolYear): Int = compareValues(b.position, a.position)
}
