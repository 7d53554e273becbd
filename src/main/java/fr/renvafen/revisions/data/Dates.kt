package fr.renvafen.revisions.data

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

private val DAY_NAMES = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

private val MONTH_NAMES = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** Jour de la semaine de [epochDay] : 0 = lundi … 6 = dimanche (le 1er janvier 1970 était un jeudi). */
fun weekDayIndex(epochDay: Long): Int = (epochDay + 3).mod(7)

/** Date en français, par ex. « lundi 3 mars ». */
fun formatDay(epochDay: Long): String {
    val c = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { timeInMillis = epochDay * 86_400_000L }
    return "${DAY_NAMES[weekDayIndex(epochDay)]} ${c.get(Calendar.DAY_OF_MONTH)} ${MONTH_NAMES[c.get(Calendar.MONTH)]}"
}

/** Date et heure locales, par ex. « lundi 3 mars à 14:05 » ; [offsetMinutes] = décalage du fuseau. */
fun formatDateTime(atMillis: Long, offsetMinutes: Int): String {
    val local = atMillis + offsetMinutes * 60_000L
    val day = Math.floorDiv(local, 86_400_000L)
    val minutes = ((local - day * 86_400_000L) / 60_000L).toInt()
    return "${formatDay(day)} à ${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}
