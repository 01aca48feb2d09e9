/*
 * Runs the wrapped action only when the ownership check returns true at call time.
 */
package calvavo.features.production

private class OwnerGuardedAction(
    private val currentOwner: () -> Boolean,
    private val action: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (currentOwner()) {
            action()
        }
    }
}
