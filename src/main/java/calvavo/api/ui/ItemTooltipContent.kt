/*
 * Callback that fills a given tooltip at a given width.
 */
package calvavo.api.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

fun interface ItemTooltipContent {
    fun create(tooltip: TooltipMakerAPI, width: Float)
}
