/*
 * Wraps a click handler so it runs only when the spec's enabledState is absent or returns true.
 */
package calvavo.ui.controls

internal class ButtonClick(
    private val spec: FilterRow.ButtonSpec,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (spec.enabledState?.invoke() != false) {
            onClick()
        }
    }
}
