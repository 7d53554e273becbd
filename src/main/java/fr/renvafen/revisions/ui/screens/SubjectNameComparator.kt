/*
 * Sorts subjects in ascending order by alphaKey of their names, not by the raw names.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.model.Subject

internal object SubjectNameComparator : Comparator<Subject> {
    override fun compare(a: Subject, b: Subject): Int = compareValues(a.name.alphaKey(), b.name.alphaKey())
}
