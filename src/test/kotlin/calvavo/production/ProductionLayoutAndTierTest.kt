/*
 * Tests of two rules the production jobs rest on: the native table is heightened down to the
 * sidebar's source bottom only when that lies at or below the table and the strip it takes is
 * free (custom production takeover), and a value-border tier steps one place through the
 * ValueBorders provider and is read back, stopping at the last tier (cargo tier overlay).
 */
package calvavo.production

import calvavo.compatibility.ValueBordersBridge
import calvavo.features.production.ProductionOrderLayout
import calvavo.geometry.LayoutRect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProductionLayoutAndTierTest {
    private val browser = LayoutRect(18f, 150f, 1884f, 830f)
    private val table = LayoutRect(18f, 490f, 1636f, 450f)

    @Test
    fun `the table grows down to the source bottom, not past a blocker, never up`() {
        assertEquals(LayoutRect(18f, 336f, 1636f, 604f), ProductionOrderLayout.tableBounds(browser, table, 186f, emptyList()))
        assertNull(ProductionOrderLayout.tableBounds(browser, table, 186f, listOf(LayoutRect(100f, 400f, 50f, 20f))))
        assertNull(ProductionOrderLayout.tableBounds(browser, table, 400f, emptyList()))
    }

    @Test
    fun `a tier steps up once through the provider and stops at the last tier`() {
        val bridge = ValueBordersBridge()
        val rank = bridge.rank("test_tier_item", 150f)
        assertTrue(bridge.adjust("test_tier_item", 150f, 1))
        assertEquals(rank + 1, bridge.rank("test_tier_item", 150f))
        val top = ValueBordersBridge.IDS.lastIndex
        assertEquals(top, bridge.rank("test_tier_top", 1_000_000f))
        assertFalse(bridge.adjust("test_tier_top", 1_000_000f, 1))
    }
}
