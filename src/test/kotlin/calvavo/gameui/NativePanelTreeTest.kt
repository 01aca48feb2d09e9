/*
 * Tests of the panel-tree walks and the discovery gate over small panels that answer getParent and
 * getChildrenCopy the way the game's panels do (by reflection): mounting, the two-way membership
 * rule, scan budgets, discovery that stops at native tables, and the throttle of the gate.
 */
package calvavo.gameui

import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.UiDiscoveryGate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import calvavo.standin.Panel

class NativePanelTreeTest {
    // Answers the three members that mark a native table as a discovery boundary.
    class Table : Panel() {
        fun getItems(): List<Any> = emptyList()
        fun addItem(item: Any) {}
        fun getColumns(): List<Any> = emptyList()
    }

    private fun tree(): Triple<Panel, Panel, Panel> {
        val root = Panel()
        val middle = Panel()
        val leaf = Panel()
        root.addComponent(middle)
        middle.addComponent(leaf)
        return Triple(root, middle, leaf)
    }

    @Test
    fun `mounting is idempotent, and membership needs both the parent and the child link`() {
        val (root, middle, leaf) = tree()
        val extra = Panel()
        NativePanelTree.mountOnce(root, extra)
        NativePanelTree.mountOnce(root, extra)
        assertEquals(1, root.children.count { it === extra })
        assertTrue(NativePanelTree.isMountedUnder(root, leaf))
        assertTrue(NativePanelTree.contains(root, leaf))
        // The leaf still names middle as its parent, but middle no longer lists it.
        middle.children.clear()
        assertFalse(NativePanelTree.isMountedUnder(root, leaf))
        NativePanelTree.remove(root, extra)
        NativePanelTree.remove(root, extra)
        assertTrue(root.children.none { it === extra })
    }

    @Test
    fun `a scan that runs out of nodes is incomplete, one that ends without a match is complete`() {
        val (root, _, _) = tree()
        val short = NativePanelTree.findComponent(listOf(root), maxNodes = 2) { false }
        assertEquals("node_budget", short.reason)
        assertFalse(short.complete)
        val full = NativePanelTree.findComponent(listOf(root)) { false }
        assertTrue(full.complete)
        assertEquals(3, full.visited)
    }

    @Test
    fun `discovery lists a native table but not what lies inside it`() {
        val (root, middle, _) = tree()
        val table = Table()
        val row = Panel()
        middle.addComponent(table)
        table.addComponent(row)
        val found = NativePanelTree.discoverUnder(root)
        assertTrue(found.any { it === table })
        assertFalse(found.any { it === row })
    }

    @Test
    fun `the gate throttles unchanged trees and lets a changed tree through at once`() {
        var now = 0L
        val gate = UiDiscoveryGate(100L) { now }
        val (root, _, _) = tree()
        assertTrue(gate.shouldDiscover(root, throttle = true, refreshed = false))
        now = 50L
        assertFalse(gate.shouldDiscover(root, throttle = true, refreshed = false))
        assertTrue(gate.shouldDiscover(root, throttle = false, refreshed = false))
        assertTrue(gate.shouldDiscover(root, throttle = true, refreshed = true))
        root.addComponent(Panel())
        assertTrue(gate.shouldDiscover(root, throttle = true, refreshed = false))
        now = 200L
        assertTrue(gate.shouldDiscover(root, throttle = true, refreshed = false))
    }
}
