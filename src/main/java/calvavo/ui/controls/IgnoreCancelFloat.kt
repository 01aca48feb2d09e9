/*
 * A no-op float callback for cancellation that discards its amount.
 */
package calvavo.ui.controls

internal object IgnoreCancelFloat : (Float) -> Unit { override fun invoke(advance: Float) = Unit }
