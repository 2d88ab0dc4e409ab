/*
 * Lists where an appointment came from: manual entry or a link.
 */
package rs.evnezo

enum class ApptSource { MANUAL, LINK }
