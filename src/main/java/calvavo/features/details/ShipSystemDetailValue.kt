/*
 * Pairs a label key with current and base ship-system values, either of which may be null, plus a
 * benefit direction.
 */
package calvavo.features.details

data class ShipSystemDetailValue(
    val labelKey: String,
    val current: Float?,
    val base: Float?,
    val benefit: BenefitDirection = BenefitDirection.NEUTRAL,
)
