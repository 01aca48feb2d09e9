/*
 * Lists the picker panels whose takeover mode the compatibility rules decide separately.
 */
package calvavo.compatibility

internal enum class CompatibilityPanel {
    WEAPON,
    WING,
    HULLMOD,
    PRODUCTION
}
