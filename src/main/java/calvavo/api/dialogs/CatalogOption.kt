/*
 * Catalog entry with a visibility flag; a blank id or label throws.
 */
package calvavo.api.dialogs

class CatalogOption @JvmOverloads constructor(
    val id: String,
    val label: String,
    val visible: Boolean = true,
) {
    init { require(id.isNotBlank() && label.isNotBlank()) }
}
