/*
 * The refit workspace: while the refit screen is active, finds the refit tabs under the screen's
 * root (panels exposing exactly one zero-argument getRefitPanel and getFleetList) and installs the
 * hull detail inspector on each; when the workspace is released, or a tab leaves the tree, the
 * inspector of that tab is closed. workspaceBranch tells the dialog layering which direct child of
 * a host holds the workspace.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.diagnostics.RFDebugLog
import calvavo.features.details.HullDetailInspector
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree

object RefitWorkspaceUI {
    // Tabs the inspector was attached to, per root; both weakly held.
    private val attached = WeakHashMap<UIPanelAPI, MutableSet<UIPanelAPI>>()

    private fun refitTabs(root: UIPanelAPI): List<UIPanelAPI> =
        NativePanelTree.descendants(root, 16, NativePanelTree::discoveryBoundary).filter { panel ->
            GameAccess.getMethodsMatching(panel, "getRefitPanel", 0).size == 1 &&
                GameAccess.getMethodsMatching(panel, "getFleetList", 0).size == 1
        }

    fun update(root: UIPanelAPI, active: Boolean) {
        val tabs = attached.getOrPut(root) { Collections.newSetFromMap(WeakHashMap()) }
        val current = if (active) refitTabs(root) else emptyList()
        val present = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>()).apply { addAll(current) }
        // Tabs that left the tree, or every tab when the workspace is released, are closed first.
        tabs.toList().filter { it !in present }.forEach { tab ->
            runCatching { HullDetailInspector.close(tab) }
                .onFailure { RFDebugLog.error("Refit workspace close failed", it) }
            tabs.remove(tab)
        }
        current.forEach { tab ->
            runCatching { HullDetailInspector.attach(tab) }
                .onSuccess { tabs.add(tab) }
                .onFailure { RFDebugLog.error("Refit workspace attach failed", it) }
        }
        if (tabs.isEmpty()) attached.remove(root)
    }

    fun workspaceBranch(host: UIPanelAPI): UIComponentAPI? =
        attached.values.asSequence().flatten()
            .mapNotNull { NativePanelTree.directChildContaining(host, it) }
            .firstOrNull()
}
