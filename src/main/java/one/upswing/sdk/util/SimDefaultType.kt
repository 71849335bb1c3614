/*
 * Five plain constants; the enum holds no data and no detection logic.
 */
package one.upswing.sdk.util

/** What a SIM is the default for; NOT_APPLICABLE before API 24. */
enum class SimDefaultType {
    BOTH, VOICE, SMS, NONE, NOT_APPLICABLE
}
