/*
 * Names the grouped item lists; field is each list's JSON key.
 */
package calvavo.persistence

enum class ItemGroupKind(val field: String) {
    WEAPON("weapons"),
    WING("wings"),
    HULLMOD("hullmods")
}
