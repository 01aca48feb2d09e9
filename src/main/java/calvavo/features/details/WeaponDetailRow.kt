/*
 * Holds one displayed weapon stat as a label key, a formatted value and a quality. It can also
 * carry a base value, change figures and a numeric value, all null by default. The change display
 * defaults to ABSOLUTE and the benefit to NEUTRAL.
 */
package calvavo.features.details

data class WeaponDetailRow(
    val labelKey: String,
    val value: String,
    val quality: DetailQuality,
    val valueKey: String? = null,
    val baseValue: String? = null,
    val changeRatio: Float? = null,
    val changeValue: Float? = null,
    val changeDisplay: ChangeDisplay = ChangeDisplay.ABSOLUTE,
    val benefit: BenefitDirection = BenefitDirection.NEUTRAL,
    val numericValue: Float? = null,
)
