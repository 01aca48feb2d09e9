/*
 * Records a scroll position as an identity string paired with a scroll offset.
 */
package calvavo.ui.controls

data class UiTreeScrollState(val identity: String, val offset: Float)
