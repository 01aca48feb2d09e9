/*
 * Tracks per-entry order quantities and rejects changes that break a per-entry limit or the
 * maximum total. set prices a candidate copy with BigDecimal and commits it only if it passes, so
 * a rejected change leaves the prior state intact.
 */
package calvavo.catalog

import java.math.BigDecimal

import calvavo.api.dialogs.CatalogOrder
import calvavo.api.dialogs.CatalogOrderLine
import calvavo.api.dialogs.CatalogOrderOptions
import calvavo.api.dialogs.CatalogRequest

internal class CatalogOrderState(
    request: CatalogRequest,
    private val options: CatalogOrderOptions
) {
    private val ids = request.entries.map { it.id }.toSet()
    private val quantities = linkedMapOf<String, Int>()

    init {
        // Every entry needs a price, because total and snapshot read prices with getValue.
        require(ids.all { id -> options.prices.containsKey(id) }) { "missing_order_quote" }
    }

    fun quantity(id: String): Int = quantities[id] ?: 0

    fun maximumPossibleTotal(): Double {
        // Unlimited entries count as Int.MAX_VALUE before the maximumTotal cap applies. For
        // example, limit 3 at price 2 plus limit 1 at price 5 gives 11.
        val maximumQuantities = ids.associateWith { options.limits[it] ?: Int.MAX_VALUE }
        return total(maximumQuantities)
            .min(BigDecimal.valueOf(options.maximumTotal))
            .toDouble()
    }

    fun set(id: String, quantity: Int): Boolean {
        if (id !in ids || quantity < 0) return false
        val limit = options.limits[id] ?: Int.MAX_VALUE
        if (quantity > limit) return false
        val next = LinkedHashMap(quantities)
        // Zero removes the entry, so snapshot never emits empty lines.
        if (quantity == 0) next.remove(id) else next[id] = quantity
        if (total(next) > BigDecimal.valueOf(options.maximumTotal)) return false
        quantities.clear()
        quantities.putAll(next)
        return true
    }

    fun add(id: String): Boolean {
        val current = quantity(id)
        // Stops current + 1 from overflowing.
        if (current == Int.MAX_VALUE) return false
        return set(id, current + 1)
    }

    fun snapshot(): CatalogOrder {
        val lines = quantities.map { (id, quantity) ->
            CatalogOrderLine(id, quantity, options.prices.getValue(id).toDouble())
        }
        return CatalogOrder(lines, total(quantities).toDouble())
    }

    /**
     * Sums price times quantity over the given map.
     */
    private fun total(values: Map<String, Int>): BigDecimal =
        values.entries.fold(BigDecimal.ZERO) { sum, (id, quantity) ->
            sum + BigDecimal.valueOf(options.prices.getValue(id).toDouble()) *
                BigDecimal.valueOf(quantity.toLong())
        }
}
