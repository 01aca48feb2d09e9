/*
 * Groups hull detail rows under a single title key.
 */
package calvavo.features.details

data class HullDetailSection(
    val titleKey: String,
    val rows: List<HullDetailRow>,
)
