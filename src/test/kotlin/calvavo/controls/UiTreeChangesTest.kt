/*
 * Tests of UiTreeChanges.reviseContents, the step a UI tree's content update rests on: bound
 * content nodes get the new revision and are reported as changed, the others keep theirs; and
 * canReplace, which lets a full replacement through only when no stateful node survives it.
 */
package calvavo.controls

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.ui.controls.UiTreeChanges
import calvavo.api.ui.UiNodeBounds
import calvavo.ui.layout.UiTreePlacement
import calvavo.ui.layout.UiTreePlan
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UiTreeChangesTest {
    private fun tree(revision: Long, listRevision: Long, summaryRevision: Long) = UiTreeDescription(
        revision,
        UiNodes.column(
            "root",
            listOf(
                UiNodes.external("list", "list", listRevision, UiContentMode.PREPARED),
                UiNodes.managed("summary", "summary", summaryRevision),
            ),
        ),
    )

    private fun revisions(description: UiTreeDescription): Map<String, Long> =
        description.root.children.associate { node ->
            node.key to when (node) {
                is UiNode.External -> node.contentRevision
                is UiNode.Managed -> node.contentRevision
                else -> -1L
            }
        }

    @Test
    fun `only the bound content is restamped and reported`() {
        val update = UiTreeChanges.reviseContents(tree(1, 1, 1), 7, setOf("list"))

        assertEquals(setOf("list"), update.changedKeys)
        assertEquals(7L, update.description.revision)
        assertEquals(mapOf("list" to 7L, "summary" to 1L), revisions(update.description))
    }

    @Test
    fun `unbound content keeps the revision it had in the previous tree`() {
        val previous = tree(3, 3, 3)
        val update = UiTreeChanges.reviseContents(tree(4, 0, 0), 4, setOf("summary"), previous)

        assertEquals(mapOf("list" to 3L, "summary" to 4L), revisions(update.description))
        // A separately given previous tree marks every old and new key.
        assertEquals(setOf("root", "list", "summary"), update.changedKeys)
    }

    @Test
    fun `a binding that is not in the tree is refused`() {
        val error = assertThrows<IllegalArgumentException> {
            UiTreeChanges.reviseContents(tree(1, 1, 1), 2, setOf("list", "missing"))
        }
        assertEquals("ui_tree_content_binding_missing", error.message)
    }

    private fun plan(description: UiTreeDescription): UiTreePlan {
        val bounds = UiNodeBounds(0f, 0f, 100f, 20f)
        fun place(node: UiNode): UiTreePlacement =
            UiTreePlacement(node, bounds, true, (node as? UiNode.Group)?.children.orEmpty().map(::place))
        return UiTreePlan(description.revision, place(description.root))
    }

    @Test
    fun `a full replacement must name the root or every stateful node that survives`() {
        val before = plan(tree(1, 1, 1)).root
        assertFalse(UiTreeChanges.canReplace(before, plan(tree(2, 1, 1)), emptySet()))
        assertFalse(UiTreeChanges.canReplace(before, plan(tree(2, 1, 1)), setOf("list")))
        assertTrue(UiTreeChanges.canReplace(before, plan(tree(2, 1, 1)), setOf("list", "summary")))
        assertTrue(UiTreeChanges.canReplace(before, plan(tree(2, 1, 1)), setOf("root")))
        // A content node whose revision moved on does not survive, so it need not be named.
        assertTrue(UiTreeChanges.canReplace(before, plan(tree(2, 2, 2)), emptySet()))
    }
}
