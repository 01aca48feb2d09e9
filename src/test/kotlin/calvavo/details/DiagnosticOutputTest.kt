/*
 * Tests the failover of the diagnostic log output: lines go to the primary sink until it fails
 * once, then to the fallback for good.
 */
package calvavo.details

import calvavo.diagnostics.ReliableDiagnosticOutput
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Checks that ReliableDiagnosticOutput switches sinks for good after the primary throws, and that
 * write reports false only when the fallback also fails.
 */
class DiagnosticOutputTest {
    @Test
    fun `a failing primary is closed, reported once and replaced by the fallback`() {
        val primary = mutableListOf<String>()
        val fallback = mutableListOf<String>()
        val failures = mutableListOf<Throwable>()
        var closed = 0
        // The four lambdas are, in order, the primary writer, its closer, the fallback writer and
        // the failure reporter; the primary throws only for the line "bad".
        val output = ReliableDiagnosticOutput(
            { line -> if (line == "bad") throw IOException("disk") else primary += line },
            { closed++ },
            { fallback += it },
            { failures += it },
        )
        assertTrue(output.write("one"))
        // The primary throws here, yet write still returns true, because the same line is handed
        // on to the fallback, which is why "bad" shows up in the fallback list.
        assertTrue(output.write("bad"))
        // "two" is one the primary would accept, but it still goes to the fallback.
        assertTrue(output.write("two"))
        assertEquals(listOf("one"), primary)
        assertEquals(listOf("bad", "two"), fallback)
        assertEquals(1, failures.size)
        // One failure closes the primary once, and the later fallback writes never close it again.
        assertEquals(1, closed)
    }

    @Test
    fun `write reports false when neither sink accepts the line`() {
        // With no primary and no closer, the line goes straight to the fallback, whose exception
        // makes write return false; the empty reporter keeps the failure silent.
        val output = ReliableDiagnosticOutput(null, null, { throw IllegalStateException("no logger") }, {})
        assertFalse(output.write("line"))
    }
}
