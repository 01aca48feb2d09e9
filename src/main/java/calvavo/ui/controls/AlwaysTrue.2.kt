/*
 * A shared function with no state that returns true on every call.
 */
package calvavo.ui.controls

internal object AlwaysTrue : Function0<Boolean> {
    override fun invoke(): Boolean = true
}
