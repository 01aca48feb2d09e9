/*
 * Tests of the rules the production-panel discovery rests on, over small panels that answer
 * getParent and getChildrenCopy the way the game's panels do (by reflection): the cached route to
 * the panel and when it stops holding, the fallback backoff with its revision of the roots, and
 * the source tree's row count.
 */
package calvavo.production

import calvavo.features.production.ProductionOrderDiscoveryBackoff
import calvavo.features.production.ProductionOrderDiscoveryPath
import calvavo.features.production.ProductionOrderSourceTags
import calvavo.sources.SourceCatalogs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import calvavo.standin.Panel

class ProductionDiscoveryTest {
    @Test
    fun `the cached route finds the panel until the tree or the deadline changes`() {
        // A three-level tree of root, middle and panel. Panel answers getParent and
        // getChildrenCopy.
        val root = Panel()
        val middle = Panel()
        val panel = Panel()
        root.addComponent(middle)
        middle.addComponent(panel)
        val path = ProductionOrderDiscoveryPath()
        assertTrue(path.remember(listOf(root), panel, 0L))
        assertSame(panel, path.resolve(listOf(root), 1_000L))
        // Other roots do not hold the cached route.
        assertNull(path.resolve(listOf(Panel()), 1_000L))
        // 3 s after remembering, the route has expired.
        assertNull(path.resolve(listOf(root), 3_000_000_000L))
        // A new sibling under middle changes the tree, so the route is dropped even though panel
        // is still reachable.
        middle.addComponent(Panel())
        assertNull(path.resolve(listOf(root), 1_000L))
    }

    @Test
    fun `a panel outside the roots is not remembered`() {
        val path = ProductionOrderDiscoveryPath()
        // A panel not under the roots is refused and nothing is cached.
        assertFalse(path.remember(listOf(Panel()), Panel(), 0L))
        assertNull(path.resolve(listOf(Panel()), 1L))
    }

    @Test
    fun `after a miss the fallback waits three seconds unless the tree changes or something is open`() {
        val root = Panel()
        root.addComponent(Panel())
        val roots = listOf<Any>(root)
        val backoff = ProductionOrderDiscoveryBackoff()
        // The revision sums up the roots' tree and is non-null here.
        val revision = backoff.revision(roots, null)!!
        // Before any miss nothing is deferred.
        assertFalse(backoff.defer(roots, revision, 0L, 0, false, false))
        backoff.rememberMiss(roots, revision, 0L)
        // 1 s after the miss the fallback waits, and at 3 s it no longer does.
        assertTrue(backoff.defer(roots, revision, 1_000_000_000L, 0, false, false))
        assertFalse(backoff.defer(roots, revision, 3_000_000_000L, 0, false, false))
        // A nonzero count or either flag set lifts the wait.
        assertFalse(backoff.defer(roots, revision, 1L, 1, false, false))
        assertFalse(backoff.defer(roots, revision, 1L, 0, true, false))
        assertFalse(backoff.defer(roots, revision, 1L, 0, false, true))
        // Adding a child gives a new revision, which has no miss recorded, so it is not deferred
        // even 1 ns later.
        root.addComponent(Panel())
        val changed = backoff.revision(roots, null)
        assertNotEquals(revision, changed)
        assertFalse(backoff.defer(roots, changed, 1L, 0, false, false))
    }

    @Test
    fun `the source tree counts a heading per group and the entries of expanded groups`() {
        // Builds a group whose id serves as both of the first two arguments, with entries id1 to
        // idN.
        fun group(id: String, size: Int) = ProductionOrderSourceTags.Group(
            id, id, (1..size).map { SourceCatalogs.Entry("$id$it", "$id$it") },
        )
        val groups = listOf(group("a", 3), group("b", 2))
        // The set holds collapsed group ids. Every heading counts, and only expanded groups add
        // their entries: 2 headings + 3 + 2, and collapsing b gives 2 + 3.
        assertEquals(2 + 3 + 2, ProductionOrderSourceTags.visibleRows(groups, emptySet()))
        assertEquals(2 + 3, ProductionOrderSourceTags.visibleRows(groups, setOf("b")))
    }
}
