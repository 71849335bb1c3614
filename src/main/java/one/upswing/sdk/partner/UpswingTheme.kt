/*
 * A plain enum whose declaration order fixes each constant's ordinal and its position in values().
 */
package one.upswing.sdk.partner

/** The page's colour mode; SYSTEM follows the device's night mode. */
enum class UpswingTheme {
    LIGHT, DARK, SYSTEM
}
