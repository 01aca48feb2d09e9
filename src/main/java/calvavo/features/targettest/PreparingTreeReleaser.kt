/*
 * Closes any preparing tree and clears the field, so a repeated call does nothing.
 */
package calvavo.features.targettest

private class PreparingTreeReleaser(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.preparingTree?.close()
        browser.preparingTree = null
    }
}
