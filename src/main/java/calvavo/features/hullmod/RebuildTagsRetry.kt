/*
 * Calls the rebuild-tags method slot on the dialog with the argument true and passes its result
 * back unchanged.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

internal class RebuildTagsRetry(
    private val rebuildTags: GameAccess.MethodSlot,
    private val dialog: UIPanelAPI,
) : () -> Any? {
    override fun invoke(): Any? = rebuildTags.invoke(dialog, true)
}
