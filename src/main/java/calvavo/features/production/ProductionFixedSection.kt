/*
 * Immutable layout record for one fixed production section: its group, optional heading, cells and
 * keys.
 */
package calvavo.features.production

import calvavo.geometry.LayoutRect

data class ProductionFixedSection(
    val group: ProductionOrderSourceTags.Group,
    val heading: LayoutRect?,
    val cells: List<LayoutRect>,
    val headingKey: String? = null,
    val choiceKeys: List<String> = emptyList()
)
