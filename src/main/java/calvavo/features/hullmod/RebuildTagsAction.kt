/*
 * Action that calls the captured rebuild-tags method slot on the dialog, always passing true as
 * its argument.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess

internal class RebuildTagsAction(
    private val rebuildTags: GameAccess.MethodSlot,
    private val dialog: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        rebuildTags.invoke(dialog, true)
    }
}
