/*
 * Tests of the target-test accounting reader: counters found along a path through maps and object
 * fields (superclass fields included), and the errors for ambiguous paths and non-numeric values.
 */
package calvavo.gameui

import calvavo.game.ui.ModAccountingReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModAccountingReaderTest {
    open class Totals {
        @JvmField val damage: Any? = 12.5f
    }

    class Ledger : Totals() {
        @JvmField val label: Any? = "ledger"
    }

    @Test
    fun `a counter is read through nested maps and inherited object fields`() {
        val data = mapOf<String, Any?>("mod.ledger" to mapOf("round" to Ledger()))
        assertEquals(12.5, ModAccountingReader.read(data, "mod.ledger", listOf("round", "damage")))
        assertNull(ModAccountingReader.read(data, "other", listOf("round")))
        assertNull(ModAccountingReader.read(mapOf("k" to mapOf<String, Any?>()), "k", listOf("missing", "damage")))
    }

    @Test
    fun `a missing field or a value that is not a number is an error`() {
        val data = mapOf<String, Any?>("k" to Ledger())
        assertThrows<IllegalArgumentException> { ModAccountingReader.read(data, "k", listOf("nothing")) }
        assertThrows<IllegalArgumentException> { ModAccountingReader.read(data, "k", listOf("label")) }
    }
}
