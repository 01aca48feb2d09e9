/*
 * Tooltip creator whose width is measured before construction and never changes. It never expands,
 * and it ignores the data and expanded arguments. The content comes entirely from the stored
 * callback.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

class MeasuredTooltip(
    private val measuredWidth: Float,
    private val create: (TooltipMakerAPI) -> Unit,
) : TooltipMakerAPI.TooltipCreator {
    override fun isTooltipExpandable(data: Any?): Boolean = false
    override fun getTooltipWidth(data: Any?): Float = measuredWidth
    override fun createTooltip(tip: TooltipMakerAPI, expanded: Boolean, data: Any?) = create(tip)
}
