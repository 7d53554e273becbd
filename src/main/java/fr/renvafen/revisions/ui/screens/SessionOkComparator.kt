package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SessionItem

// Questions missed first, then those answered right; one not graded yet comes before both.
class SessionOkComparator : Comparator<SessionItem> {
    override fun compare(t: SessionItem, t2: SessionItem): Int = compareValues(t.ok, t2.ok)
}
