/*
 * Holds per-item prices, optional per-item quantity limits and a cap on the order total. The maps
 * are copied into read-only maps that keep insertion order, and all values are checked on
 * construction.
 */
package calvavo.api.dialogs

import java.util.Collections

class CatalogOrderOptions @JvmOverloads constructor(
    prices: Map<String, Double>,
    limits: Map<String, Int> = emptyMap(),
    val maximumTotal: Double = Double.MAX_VALUE,
) {
    val prices: Map<String, Double> =
        Collections.unmodifiableMap(LinkedHashMap(prices))
    val limits: Map<String, Int> =
        Collections.unmodifiableMap(LinkedHashMap(limits))

    init {
        require(prices.all { (id, price) ->
            id.isNotBlank() && price.isFinite() && price >= 0.0
        }) { "invalid_order_price" }
        // Limits may name only priced ids, and a limit of zero is allowed.
        require(limits.all { (id, quantity) ->
            id in prices && quantity >= 0
        }) { "invalid_order_limit" }
        // The default Double.MAX_VALUE is finite, so it passes.
        require(maximumTotal.isFinite() && maximumTotal >= 0.0) {
            "invalid_order_maximum"
        }
    }
}
