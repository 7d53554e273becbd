/*
 * Orders items by ascending createdAt, casting each to AdminFamily, so any other element type
 * throws ClassCastException.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily

import java.util.Comparator

class CreatedAtComparator<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        return compareValues((t as AdminFamily).createdAt, (t2 as AdminFamily).createdAt)
    }
}
