/*
 * Sorts Triple items ascending by their third, Long, component; any other item type fails the
 * cast.
 */
package fr.renvafen.revisions.ui.screens

class ReviewForecastComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Triple<*, *, Long>).third,
        (b as Triple<*, *, Long>).third
    )
}
