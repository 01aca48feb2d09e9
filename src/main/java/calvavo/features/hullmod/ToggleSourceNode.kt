/*
 * Toggles one source tree node, then runs the shared rebuild callback to redraw the design tree.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref
import calvavo.sources.SourceTreeState

internal class ToggleSourceNode(
    private val nodeId: String,
    private val rebuildDesignTree: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        // The toggle runs first, so a still-null callback throws only after the node's state has
        // already changed.
        SourceTreeState.toggle(nodeId)
        // The rebuild callback is assigned after this action is created, like a lateinit property.
        (rebuildDesignTree.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property rebuildDesignTree has not been initialized"
            )).invoke()
    }
}
