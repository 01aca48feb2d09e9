/*
 * Holds one stat's current and base text, optional change numbers and display hints.
 */
package calvavo.features.details

data class HullDetailRow(
    val labelKey: String,
    val current: String,
    val base: String,
    val changeRatio: Float?,
    val changeValue: Float?,
    val display: ChangeDisplay,
    val benefit: BenefitDirection,
)
