/*
 * Ranks status "pending" as 0 and every other status as 1, so pending versus "active" yields -1
 * and sorts first.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily

import java.util.Comparator

// Orders pending families before all others.
class PendingStatusComparator<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        return compareValues(if ((t as AdminFamily).status != "pending") 1 else 0, if ((t2 as AdminFamily).status != "pending") 1 else 0)
    }
}
