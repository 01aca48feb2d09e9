/*
 * A predicate that is true for slot names that are not keys of PanelLayoutContract.slots.
 */
package calvavo.ui.layout

internal object UnknownSlotFilter : (String) -> Boolean {
    override fun invoke(slot: String): Boolean = !PanelLayoutContract.slots.containsKey(slot)
}
