/*
 * Owner contract: reports whether its content is active and receives item actions.
 */
package calvavo.api.ui

interface ItemViewOwner : UiContentOwner {
    override fun isContentActive(): Boolean
    fun action(value: ItemAction)
}
