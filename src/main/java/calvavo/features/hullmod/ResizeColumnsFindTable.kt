/*
 * Returns a search for the dialog's table: the first panel among
 * NativePanelTree.descendants(dialog, 3) that has getHeader, addRow and sort methods, or null if
 * none matches.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree

fun ResizeColumnsFindTable(dialog: UIPanelAPI): () -> UIPanelAPI? {
    return {
        NativePanelTree.descendants(dialog, 3).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "getHeader").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addRow").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "sort").isNotEmpty()
        }
    }
}
