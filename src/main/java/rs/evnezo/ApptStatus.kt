/*
 * Lists an appointment's lifecycle states: active, done or cancelled.
 */
package rs.evnezo

enum class ApptStatus { ACTIVE, DONE, CANCELLED }
