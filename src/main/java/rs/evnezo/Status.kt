package rs.evnezo

// Stanje slanja SMS-a za propušteni poziv.
enum class Status { PENDING, SENT, FAILED, SKIPPED }
