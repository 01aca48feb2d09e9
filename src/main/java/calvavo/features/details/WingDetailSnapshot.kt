/*
 * Gathers a wing's title, metadata, rows and comparisons; sections and annotations default to
 * empty lists when omitted.
 */
package calvavo.features.details

data class WingDetailSnapshot(
    val wingId: String,
    val title: String,
    val metadata: List<String>,
    val rows: List<WingDetailRow>,
    val comparisons: List<WingDetailComparison>,
    val sections: List<WingDetailSection> = emptyList(),
    val annotations: List<DetailAnnotation> = emptyList(),
)
