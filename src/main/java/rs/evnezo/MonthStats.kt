/*
 * Immutable value holding four Int counters, compared by value as a data class.
 */
package rs.evnezo

data class MonthStats(
    val missed: Int,
    val sent: Int,
    val viaLink: Int,
    val reviews: Int
)
