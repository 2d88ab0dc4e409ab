package rs.evnezo

/**
 * Stanje slanja recenzije za jedan red u istoriji.
 */
enum class ReviewStatus { NONE, PENDING, SENT, FAILED, SKIPPED }
