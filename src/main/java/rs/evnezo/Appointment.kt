/*
 * Holds one appointment with its timing, status, origin and review state.
 */
package rs.evnezo

data class Appointment(
    val id: Long,
    val name: String,
    val number: String,
    val service: String?,
    val start: Long,
    val durationMin: Int,
    val status: ApptStatus,
    val source: ApptSource,
    val reviewStatus: ReviewStatus,
    val reviewTime: Long?,
    val reviewNote: String?,
) {
    /**
     * End time in milliseconds; for example, a 30-minute appointment adds 1,800,000 to start.
     */
    val end: Long get() = start + durationMin * 60_000L
}
