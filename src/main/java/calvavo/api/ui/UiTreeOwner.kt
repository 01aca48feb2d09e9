/*
 * An owner that receives tree actions, on top of the content-owner contract.
 */
package calvavo.api.ui

interface UiTreeOwner : UiContentOwner {
    fun action(value: UiTreeAction)
}
