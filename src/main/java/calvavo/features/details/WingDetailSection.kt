/*
 * Groups wing detail rows under one section title.
 */
package calvavo.features.details

data class WingDetailSection(
    val title: String,
    val rows: List<WingDetailRow>,
)
