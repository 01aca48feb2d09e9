/*
 * One order line: item id, quantity and unit price, none validated.
 */
package calvavo.api.dialogs

class CatalogOrderLine(
    val id: String,
    val quantity: Int,
    val unitPrice: Double,
)
