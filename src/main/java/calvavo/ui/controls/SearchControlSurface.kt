/*
 * A panel plugin that forwards engine callbacks to its owning search control according to its
 * role. ROOT drives the per-frame advance, VISUAL draws the background and caret, and INPUT
 * handles events. One control can thus spread its work over separate panels that share a single
 * owner.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.ui.input.UiSurfacePart

internal class SearchControlSurface(
    private val owner: SearchControl,
    private val role: SearchSurfaceRole = SearchSurfaceRole.ROOT
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    override fun advance(amount: Float) {
        if (role == SearchSurfaceRole.ROOT) owner.advance(amount)
    }

    override fun renderBelow(alphaMult: Float) {
        if (role == SearchSurfaceRole.VISUAL) owner.renderBelow(alphaMult)
    }

    override fun render(alphaMult: Float) {
        if (role == SearchSurfaceRole.VISUAL) owner.renderCaret(alphaMult)
    }

    override fun processInput(events: MutableList<InputEventAPI>) {
        if (role == SearchSurfaceRole.INPUT) owner.processInput(events)
    }

    /**
     * Cancel is forwarded whatever the role, so every surface passes it on.
     */
    override fun cancelInput() = owner.cancelInput()
    /**
     * Priority comes from the UiSurfacePart default, not from the panel plugin base class.
     */
    override val layerPriority: Int get() = super<UiSurfacePart>.layerPriority
}
