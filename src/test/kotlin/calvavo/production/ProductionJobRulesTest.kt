/*
 * Tests of two rules the production jobs rest on: the native table is heightened down to the
 * sidebar's source bottom only when that lies at or below the table and the strip it takes is
 * free (custom production takeover), and a value-border tier steps one place through the
 * ValueBorders provider and is read back, stopping at the last tier (cargo tier overlay); a
 * panel whose delegate another mod reserved is foreign until the reservation closes (ownership).
 */
package calvavo.production

import calvavo.api.production.OrderPanelOwnership
import calvavo.compatibility.ValueBordersBridge
import calvavo.features.production.ProductionOrderLayout
import calvavo.features.production.ProductionOrderOwnership
import calvavo.geometry.LayoutRect
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate
import com.fs.starfarer.ui.interfacenew
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProductionJobRulesTest {
    class OrderPanel(private val delegate: CustomProductionPickerDelegate) : interfacenew() {
        fun getDelegate() = delegate
    }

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

    @Test
    fun `a reserved delegate makes its panel foreign until the reservation closes`() {
        val delegate = object : CustomProductionPickerDelegate {}
        val panel = OrderPanel(delegate)
        val browser = interfacenew()
        panel.addComponent(browser)
        val reservation = OrderPanelOwnership.reserve(delegate, "other-mod")
        assertEquals("other-mod", ProductionOrderOwnership.externalOwner(panel))
        assertFalse(ProductionOrderOwnership.writableBrowser(browser))
        assertThrows(IllegalStateException::class.java) { OrderPanelOwnership.reserve(delegate, "third-mod") }
        reservation.close()
        assertNull(ProductionOrderOwnership.externalOwner(panel))
        assertTrue(ProductionOrderOwnership.writableBrowser(browser))
    }
}
