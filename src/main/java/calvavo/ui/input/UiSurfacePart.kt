/*
 * Supplies defaults: layer priority 0 and a cancelInput that does nothing unless overridden.
 */
package calvavo.ui.input

/** One UI part whose input can be cancelled. */
interface UiSurfacePart : CancellableUiInput {
    /** Layer priority of this part; 0 by default. */
    val layerPriority: Int get() = 0

    override fun cancelInput() = Unit
}
