/*
 * Tests the UI performance windows behind the ui_performance log: nesting, latency buckets, size
 * groups and the flush reasons (close, interval) that release a window to the output.
 */
package calvavo.details

import calvavo.diagnostics.PerformanceAggregation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PerformanceAggregationTest {
    /**
     * Wraps a plain string as the operation id that the collector keys its per-operation
     * statistics by.
     */
    private class Op(override val id: String) : PerformanceAggregation.OperationId

    /**
     * Test clock in nanoseconds, so 1_000_000 is one millisecond and 5_000_000_000 is five
     * seconds.
     */
    private var now = 0L
    private var enabled = true
    private val outputs = mutableListOf<Triple<Any, String, Map<String, Any?>>>()
    /**
     * The collector takes an enabled check, the clock and a sink; the sink records each released
     * window as owner, panel and fields.
     */
    private val collector = PerformanceAggregation.Collector({ enabled }, { now }, { owner, panel, fields ->
        outputs += Triple(owner, panel, fields)
    })

    /**
     * Pulls one operation's statistics out of a released window's "operations" map; getValue
     * throws if that id was never measured.
     */
    @Suppress("UNCHECKED_CAST")
    private fun operation(fields: Map<String, Any?>, id: String) =
        (fields["operations"] as Map<String, Map<String, Any?>>).getValue(id)

    @Test
    fun `nested measures share a window that a close flush releases`() {
        val owner = Any()
        // Outer runs for 1 ms plus the inner 0.75 ms, so 1.75 ms in all, while inner alone takes
        // 0.75 ms; both land in the same window for this owner and panel.
        collector.measure(owner, "picker", Op("outer")) {
            now += 1_000_000L
            collector.measure(owner, "picker", Op("inner"), { mapOf("rows" to 250) }) { now += 750_000L }
        }
        // Ending the outermost measure does not release a young window; it waits for a flush or
        // the interval.
        assertTrue(outputs.isEmpty())
        collector.flush(owner)
        assertEquals(1, outputs.size)
        val fields = outputs.single().third
        assertEquals("close", fields["flushReason"])
        val inner = operation(fields, "inner")
        assertEquals(1L, inner["calls"])
        // The 0.75 ms inner call is counted in the third of the six latency buckets, and the 1.75
        // ms outer call below in the fourth.
        assertEquals(listOf(0L, 0L, 1L, 0L, 0L, 0L), inner["bucketCounts"])
        // Inner ran one level down, so its depth is 1 and both its parent and its root are the
        // outer operation.
        assertEquals(1, inner["lastDepth"])
        assertEquals("outer", inner["lastParent"])
        assertEquals("outer", inner["lastRoot"])
        @Suppress("UNCHECKED_CAST")
        val size = (inner["sizeGroups"] as List<Map<String, Any?>>).single()
        // The 250 rows reported by the inner size lambda fall in the 101 to 500 item group.
        assertEquals(101, size["lowerItems"])
        assertEquals(500, size["upperItems"])
        assertEquals(listOf(0L, 0L, 0L, 1L, 0L, 0L), operation(fields, "outer")["bucketCounts"])
    }

    @Test
    fun `a window older than five seconds is released after the outermost measure`() {
        val owner = Any()
        // The first measure opens the window at time 0; advancing the clock five seconds makes
        // that window old enough for the interval rule.
        collector.measure(owner, "catalog", Op("first")) { now += 10L }
        now += 5_000_000_000L
        collector.measure(owner, "catalog", Op("second")) { now += 10L }
        // The second measure ends at 5_000_000_020 ns, so the window is released as soon as that
        // outermost measure finishes, with no explicit flush.
        assertEquals("interval", outputs.single().third["flushReason"])
    }

    @Test
    fun `disabled statistics run the block without recording`() {
        // With statistics off, measure still runs the block and returns its result, 7, but records
        // nothing, so a later flush has nothing to release.
        enabled = false
        val owner = Any()
        assertEquals(7, collector.measure(owner, "picker", Op("off")) { 7 })
        collector.flush(owner)
        assertTrue(outputs.isEmpty())
    }
}
