/*
 * Raises a native dialog above the workspace branch that shares its parent panel. For each dialog,
 * tryOrderAboveWorkspace tries in turn a cached branch, branches reached through reflective
 * getters, RefitWorkspaceUI's lookup, and finally a structural search. The branch it finds is
 * remembered weakly and passed to NativeLayerOrder.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.parent

/** Promotes native picker/preset dialogs above the persistent workspace without hard-coding vanilla depths. */
object NativeDialogLayers {
  // Workspace branch last found for each dialog.
  private val workspaces = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()

  /**
   * Failed reflective calls count as no result; each panel returned is mapped to the host's direct
   * child that contains it.
   */
  private fun UIPanelAPI.explicitWorkspace(host: UIPanelAPI): UIComponentAPI? =
      listOf("getRefitPanel", "getDialogParent").asSequence()
          .mapNotNull { name -> runCatching { GameAccess.invoke(this, name) as? UIComponentAPI }.getOrNull() }
          .filter { it !== host && it !== this }
          .mapNotNull { NativePanelTree.directChildContaining(host, it) }
          .firstOrNull { it !== this }

  /**
   * Matches the first panel child whose descendants, up to depth 12, expose exactly one
   * zero-argument getRefitPanel and getFleetList.
   */
  private fun UIPanelAPI.structuralWorkspace(host: UIPanelAPI): UIComponentAPI? =
      host.childrenCopy.asSequence().filterIsInstance<UIPanelAPI>().filter { it !== this }.firstOrNull { child ->
        NativePanelTree.descendants(child, 12).any { candidate ->
          GameAccess.getMethodsMatching(candidate, "getRefitPanel", 0).size == 1 &&
              GameAccess.getMethodsMatching(candidate, "getFleetList", 0).size == 1
        }
      }

  /** Falls back only to a structurally proven sibling; unknown native branches are never shifted. */
  fun tryOrderAboveWorkspace(dialog: UIPanelAPI): Boolean {
    val host = runCatching { dialog.parent as? UIPanelAPI }.getOrNull() ?: return false
    // A cached branch is reused only while it is still a direct child of the same host.
    val cached = workspaces[dialog]?.get()?.takeIf { it !== dialog && runCatching { it.parent === host }.getOrDefault(false) }
    val workspace = cached ?: dialog.explicitWorkspace(host)
    ?: RefitWorkspaceUI.workspaceBranch(host)
    ?: dialog.structuralWorkspace(host)
    ?: return false
    // Neither dialog nor workspace is kept alive by this cache.
    workspaces[dialog] = WeakReference(workspace)
    NativeLayerOrder.orderAbovePersistentSiblings(dialog, listOf(workspace))
    return true
  }
}
