/*
 * Holds external and managed content bindings by id, and checks that each External or Managed node
 * in a tree names a bound id.
 */
package calvavo.api.ui

import java.util.Collections

class UiTreeBindings @JvmOverloads constructor(
    external: Map<String, UiExternalContent> = emptyMap(),
    managed: Map<String, UiManagedContent> = emptyMap()
) {
    /**
     * Copying into LinkedHashMap keeps insertion order and detaches from the caller's map.
     */
    val external: Map<String, UiExternalContent> = Collections.unmodifiableMap(LinkedHashMap(external))
    val managed: Map<String, UiManagedContent> = Collections.unmodifiableMap(LinkedHashMap(managed))

    init {
        // Blank ids throw, but one id may appear in both maps.
        require((external.keys + managed.keys).all { it.isNotBlank() })
    }

    internal fun requireContentBindings(root: UiNode) {
        fun visit(node: UiNode) {
            when (node) {
                is UiNode.External -> require(node.bindingId in external) {
                    "ui_tree_external_missing:${node.key}"
                }
                is UiNode.Managed -> require(node.bindingId in managed) {
                    "ui_tree_managed_missing:${node.key}"
                }
                else -> Unit
            }
            // Depth-first, so the first unbound node found throws with its key.
            node.children.forEach(::visit)
        }
        visit(root)
    }
}
