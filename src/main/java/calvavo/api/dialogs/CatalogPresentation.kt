/*
 * Display settings for a catalog dialog: sidebar mode, ship and item value modes, and per-kind
 * credit amounts.
 */
package calvavo.api.dialogs

import java.util.Collections

class CatalogPresentation @JvmOverloads constructor(
    val sidebar: CatalogSidebar = CatalogSidebar.CONFIGURED,
    val shipValue: ShipItemValue = ShipItemValue.DEPLOYMENT_POINTS,
    credits: Map<String, Double> = emptyMap(),
    val itemValue: CatalogItemValue = CatalogItemValue.DEFAULT,
) {
    val credits: Map<String, Double> = Collections.unmodifiableMap(LinkedHashMap(credits))

    init {
        // Each credit kind needs a non-blank name and a finite, non-negative amount, or
        // construction throws.
        require(credits.all { (kind, amount) ->
            kind.isNotBlank() && amount.isFinite() && amount >= 0.0
        }) { "invalid_catalog_price" }
    }
}
