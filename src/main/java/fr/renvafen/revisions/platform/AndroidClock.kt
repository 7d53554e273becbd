package fr.renvafen.revisions.platform

import java.util.TimeZone

/** Horloge de l'appareil, dans son fuseau horaire. */
object AndroidClock : AppClock {
    override fun nowMillis(): Long = System.currentTimeMillis()

    override fun todayEpochDay(): Long {
        val now = nowMillis()
        return Math.floorDiv(now + TimeZone.getDefault().getOffset(now), 86_400_000L)
    }

    override fun utcOffsetMinutes(atMillis: Long): Int = TimeZone.getDefault().getOffset(atMillis) / 60_000
}
