/*
 * Holds one wing detail row: current and base text, with an optional change ratio and value.
 */
package calvavo.features.details

data class WingDetailComparison(
    val labelKey: String,
    val current: String,
    val base: String,
    val changeRatio: Float?,
    val changeValue: Float?,
    val changeDisplay: ChangeDisplay,
    val benefit: BenefitDirection
)
