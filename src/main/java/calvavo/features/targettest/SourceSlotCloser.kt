/*
 * Callback that closes the browser's source slot when invoked.
 */
package calvavo.features.targettest

private class SourceSlotCloser(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.sourceSlot.close()
    }
}
