/*
 * Wraps a toggle so that presentationOnly is set to true before the toggle runs.
 */
package calvavo.ui.controls

internal class PresentationToggle(
    private val owner: ModSourceTree,
    private val toggle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        owner.presentationOnly = true
        toggle()
    }
}
