/*
 * Builds an unmodifiable list of uniquely keyed cards for one dataset revision and checks it on
 * construction.
 */
package calvavo.api.ui

import java.util.ArrayList
import java.util.Collections

/** Immutable collection of item cards for one dataset revision. */
@RefitUiExperimental
public class ItemSnapshot(
    public val datasetId: String,
    public val revision: Long,
    items: List<ItemCard>,
) {
    /**
     * Copies the input before wrapping it, so later changes to the caller's list do not show here.
     */
    public val items: List<ItemCard> = Collections.unmodifiableList(ArrayList(items))
    init {
        require(datasetId.isNotBlank() && revision >= 0L)
        // Keys are compared by equality, so two cards keyed "a" throw duplicate_item_key. An empty
        // list passes.
        require(items.map(ItemCard::key).distinct().size == items.size) { "duplicate_item_key" }
    }
}
