/*
 * A shared function with no arguments that does nothing when called.
 */
package calvavo.ui.controls

internal object NoOp : Function0<Unit> {
    override fun invoke() {
    }
}
