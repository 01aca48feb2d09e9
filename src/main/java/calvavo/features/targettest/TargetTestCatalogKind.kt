/*
 * Lists the kinds of custom catalog entry, each carrying its label key.
 */
package calvavo.features.targettest

/** Kinds of custom catalog entries, each with its label key. */
internal enum class TargetTestCatalogKind(val key: String) {
    SHIP("targetTest.catalog.customShip"),
    MISSILE("targetTest.catalog.customMissile"),
    WING("targetTest.catalog.customWing")
}
