/*
 * Builds a colon-joined signature from a panel's identity hash, its bounds and its children's
 * bounds.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal object DiscoverySignatureCandidate : (UIPanelAPI) -> CharSequence {
    override fun invoke(it: UIPanelAPI): CharSequence =
        "${System.identityHashCode(it)}:${RefitWorkspaceUI.bounds(it)}:${RefitWorkspaceUI.childBounds(it)}"
}
