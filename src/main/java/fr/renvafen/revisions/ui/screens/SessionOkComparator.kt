package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SessionItem

// Questions missed first, then those answered right; one not graded yet comes before both.
class SessionOkComparator<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int = compareValues((t as SessionItem).ok, (t2 as SessionItem).ok)
}
