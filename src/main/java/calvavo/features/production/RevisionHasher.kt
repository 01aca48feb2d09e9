/*
 * Computes a revision number for the UI tree, so a different value between two calls signals that
 * roots or their direct children changed identity or order.
 */
package calvavo.features.production

import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.getChildrenCopy

internal class RevisionHasher(
    private val contextRoots: List<Any>,
    private val coreTab: CoreUITabId?,
) : () -> Int? {
    // Identity hash over the tab and the direct children of every panel root; null if reading the tree fails.
    override fun invoke(): Int? = runCatching {
        // Only panel roots count: seed is the tab ordinal or -1, each root and child folds in as
        // 31 * acc + identity hash, e.g. seed 2, root hash 5 gives 67.
        contextRoots.filterIsInstance<UIPanelAPI>().fold(coreTab?.ordinal ?: -1) { hash, root ->
            root.getChildrenCopy().fold(31 * hash + System.identityHashCode(root)) { value, child ->
                31 * value + System.identityHashCode(child)
            }
        }
    }.getOrNull()
}
