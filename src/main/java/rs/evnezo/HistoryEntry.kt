/*
 * An immutable snapshot of one call history row, as returned by recent.
 */
package rs.evnezo

data class HistoryEntry(val id: Long, val number: String, val callTime: Long, val status: Status, val note: String?)
