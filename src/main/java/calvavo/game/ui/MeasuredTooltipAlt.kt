/*
 * Non-expandable tooltip creator that reports the width given at construction. When the tooltip is
 * built, it calls the stored callback with only the tooltip maker.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

class MeasuredTooltipAlt(
    private val measuredWidth: Float,
    private val create: (TooltipMakerAPI) -> Unit,
) : TooltipMakerAPI.TooltipCreator {
    override fun isTooltipExpandable(data: Any?): Boolean = false
    override fun getTooltipWidth(data: Any?): Float = measuredWidth
    override fun createTooltip(tip: TooltipMakerAPI, expanded: Boolean, data: Any?) = create(tip)
}
