/*
 * A no-op float callback that takes an advance amount and discards it.
 */
package calvavo.ui.controls

internal object IgnoreAdvanceFloat : (Float) -> Unit { override fun invoke(advance: Float) = Unit }
