/*
 * Unmounts the owner's empty-message panel from its parent when invoked as a no-argument callback.
 */
package calvavo.features.hullmod

import calvavo.game.ui.NativePanelTree

// Removes the empty-message panel from its host once the panel factory is no longer pending.
internal class EmptyMessageUnmounter(
    private val owner: HullModUI.EmptyMessageOwner
) : () -> Unit {
    override fun invoke() {
        // check throws IllegalStateException while the factory is still pending, so this must run
        // only after it finishes.
        check(!owner.factoryPending) { "empty_message_factory_pending" }
        // If either get() returns null, the call does nothing.
        owner.parent.get()?.let { parent ->
            owner.panel.get()?.let { panel ->
                NativePanelTree.unmount(parent, panel)
            }
        }
    }
}
