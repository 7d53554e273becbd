package fr.renvafen.revisions.data

class SyncRepository(private val family: Family) {

    private fun findYearIncluding(name: String, key: String): SchoolYear? =
        Catalog.years.firstOrNull { it.name == name && it.includes(key) }

    /**
     * Lie / délie une jumelle (ou un jumeau). Lorsqu'on crée un lien, l'enfant
     * dont la classe compte le moins de matières reprend la classe de l'autre.
     */
    suspend fun setTwin(childId: String, twinId: String?) {
        val me = family.members.find { it.id == childId } ?: return
        // Setting the same twin again changes nothing.
        if (me.twinWith == twinId) return

        // Clears the old partner's back-link; with a null twinId this and the save below are the
        // whole unlink.
        me.twinWith?.let { oldId ->
            family.members.find { it.id == oldId }?.let {
                saveMember(it.copy(twinWith = null))
            }
        }

        saveMember(me.copy(twinWith = twinId))
        if (twinId == null) return

        val twin = family.members.find { it.id == twinId } ?: return
        // Unlinks the twin's former partner so every link stays one-to-one in both directions.
        twin.twinWith?.let { oldTwinOfTwin ->
            if (oldTwinOfTwin != childId) {
                family.members.find { it.id == oldTwinOfTwin }?.let {
                    saveMember(it.copy(twinWith = null))
                }
            }
        }
        saveMember(twin.copy(twinWith = childId))

        val nextMine = findCurrentYear(childId)
        val nextTwin = findCurrentYear(twinId)
        // On a tie the child takes the twin's class. A missing year counts as -1, so whoever has
        // none adopts the other's year; if neither has one, nothing is assigned.
        if (nextTwin == null || countCourses(nextTwin) < countCourses(nextMine)) {
            nextMine?.let { assignClass(twinId, it.name, it.grade, false, childId) }
        } else {
            nextTwin.let { assignClass(childId, it.name, it.grade, false, twinId) }
        }
    }

    private fun findCurrentYear(childId: String): SchoolYear? {
        val yearId = Catalog.currentYearId(childId) ?: return null
        return Catalog.years.firstOrNull { it.id == yearId }
    }

    // -1 when there is no year, so any existing year counts as more advanced
    private fun countCourses(year: SchoolYear?): Int =
        year?.let { y -> Catalog.allSubjects.count { it.yearId == y.id } } ?: -1

}
