/*
 * Callbacks a mounted query view raises for text changes, submissions and activations.
 */
package calvavo.api.ui

interface QueryViewOwner : UiContentOwner {
    override fun isContentActive(): Boolean

    fun queryChanged(value: QueryText)

    fun submitted(value: QueryText)

    fun activated(value: QueryActivation)
}
