/*
 * Keeps one button's entry in the row's arrows map in step with the current arrow. A null arrow
 * removes the entry; any other arrow sets or replaces it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI

internal class ArrowUpdate(
    private val current: () -> FilterRow.Arrow?,
    private val filterRow: FilterRow,
    private val button: ButtonAPI,
) : () -> Unit {
    override fun invoke() {
        val arrow = current()
        if (arrow == null) {
            filterRow.arrows.remove(button)
        } else {
            filterRow.arrows[button] = arrow
        }
    }
}
