/*
 * Test doubles: a KeyValueStore backed by a plain map, and an AppClock whose day and time are set
 * by the test and moved forward only by advance.
 */
package fr.renvafen.revisions

import fr.renvafen.revisions.platform.AppClock
import fr.renvafen.revisions.platform.KeyValueStore

/** In-memory store and settable clock for tests. */
class MemoryStore : KeyValueStore {
    val values = mutableMapOf<String, String>()
    override fun getString(key: String): String? = values[key]
    override fun putString(key: String, value: String) { values[key] = value }
}

/**
 * By default the time is day 20000 plus 36,000,000 ms, which is 10:00 on that day. millis is
 * derived from the day argument only when it is not passed in.
 */
class TestClock(var day: Long = 20_000, var millis: Long = day * 86_400_000L + 36_000_000L) : AppClock {
    override fun nowMillis(): Long = millis
    override fun todayEpochDay(): Long = day
    /**
     * Adds days to the day count and days × 86,400,000 + ms to the time. With the defaults it
     * moves the time on by one second and keeps the same day.
     */
    fun advance(days: Long = 0, ms: Long = 1_000) { day += days; millis += days * 86_400_000L + ms }
}
