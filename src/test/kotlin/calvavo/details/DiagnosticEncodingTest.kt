/*
 * Tests the JSON text that each calvavo.log line is written in: nesting, escapes, and non-finite
 * numbers kept as strings so every line stays valid JSON.
 */
package calvavo.details

import calvavo.diagnostics.DiagnosticEncoding
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiagnosticEncodingTest {
    @Test
    fun `a log payload encodes as parseable JSON with escapes and non-finite numbers quoted`() {
        val text = DiagnosticEncoding.encode(
            linkedMapOf(
                "message" to "line \"one\"\n\ttab\u0001",
                "ratio" to Float.NaN,
                "sizes" to listOf(1, 2.5, null),
                "nested" to mapOf(7 to true),
            )
        )
        val json = JSONObject(text)
        assertEquals("line \"one\"\n\ttab\u0001", json.getString("message"))
        assertEquals("NaN", json.getString("ratio"))
        assertEquals(2.5, json.getJSONArray("sizes").getDouble(1))
        assertEquals(true, json.getJSONObject("nested").getBoolean("7"))
        assertEquals("""{"message":"line \"one\"\n\ttab\u0001","ratio":"NaN","sizes":[1,2.5,null],"nested":{"7":true}}""", text)
    }
}
