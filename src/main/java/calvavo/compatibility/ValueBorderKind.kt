/*
 * Gives each value border kind a lowercase string ID, held in providerId.
 */
package calvavo.compatibility

enum class ValueBorderKind(val providerId: String) {
    WEAPON("weapon"),
    WING("wing"),
    COMMODITY("commodity"),
    SPECIAL("special")
}
