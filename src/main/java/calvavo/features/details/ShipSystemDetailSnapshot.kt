/*
 * Holds one ship system's detail data: texts, highlights, values, named flux amounts, and spec and
 * toggle flags.
 */
package calvavo.features.details

data class ShipSystemDetailSnapshot(
    val id: String,
    val title: String,
    val description: String?,
    val descriptionHighlights: List<String>,
    val values: List<ShipSystemDetailValue>,
    val fluxComponents: Map<String, Float?>,
    val specAvailable: Boolean,
    val toggle: Boolean?
)
