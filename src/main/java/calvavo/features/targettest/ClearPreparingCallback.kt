/*
 * Adapts the browser's clearPreparing method into a no-argument function value.
 */
package calvavo.features.targettest

internal class ClearPreparingCallback(
    private val receiver: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() = receiver.clearPreparing()
}
