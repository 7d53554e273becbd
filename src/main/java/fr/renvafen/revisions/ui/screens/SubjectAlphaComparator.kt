/*
 * Sorts Subject items ascending by the alphaKey of each name; passing anything other than a
 * Subject throws a ClassCastException.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.model.Subject

class SubjectAlphaComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = alphaKey((a as Subject).name)
        val second = alphaKey((b as Subject).name)
        return compareValues(first, second)
    }
}
