/*
 * Holds the filter settings shared by searches and decides whether a damage type or range value
 * passes. Its three sets are copied when it is built.
 */
package calvavo.search

import com.fs.starfarer.api.combat.DamageType

class CommonSelectionCriteria(
    val query: SearchQuery,
    val itemGroup: Int?,
    sourceMods: Set<String>,
    designs: Set<String>,
    damage: Set<DamageType>,
    val lowerRange: Float,
    val upperRange: Float,
    val minRange: Int,
    val maxRange: Int,
) {
    /**
     * Copying here means later changes to the caller's sets cannot alter matching.
     */
    val sourceMods = sourceMods.toSet()
    val designs = designs.toSet()
    val damage = damage.toSet()

    fun acceptsDamage(type: DamageType) = type in damage

    // A bound sitting at (or beyond) its limit leaves that side of the range open.
    fun acceptsRange(value: Float) =
        (lowerRange <= minRange || value >= lowerRange) &&
                (upperRange >= maxRange || value <= upperRange)
}
