/*
 * Loaded blacklist and favorite ids, and whether saving is allowed.
 */
package calvavo.features.hullmod

data class HullModMarksSnapshot(
    val blacklist: Set<String>,
    val favorites: Set<String>,
    val writable: Boolean
)
