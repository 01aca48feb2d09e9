/*
 * Bundles a hull's id, title, metadata, sections and an optional system snapshot.
 */
package calvavo.features.details

data class HullDetailSnapshot(
    val id: String,
    val title: String,
    val metadata: List<String>,
    val sections: List<HullDetailSection>,
    val system: ShipSystemDetailSnapshot?,
)
