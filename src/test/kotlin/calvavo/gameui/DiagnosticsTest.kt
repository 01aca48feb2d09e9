/*
 * Tests of the diagnostic sources other mods open (Diagnostics.open): the JSONL file under the
 * working directory, its session/start line, optional events that follow the switch, one source
 * per mod id at a time, and ids that would leave the directory.
 */
package calvavo.gameui

import calvavo.api.diagnostics.Diagnostics
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Each test opens a source with its own id and closes it, since a second open of an id in use
 * throws.
 */
class DiagnosticsTest {
    @Test
    fun `a source writes its start line and switched events as JSONL and frees its id on close`() {
        // The nanoTime suffix keeps the id, and so the log file name under the working directory,
        // new on each run.
        val id = "gameui-test-${System.nanoTime()}"
        var enabled = false
        // The enabled lambda is read again on each event, so flipping the local variable switches
        // the source on and off.
        val source = Diagnostics.open(id, { enabled }, mapOf("build" to "7"), mapOf("dep" to "1.0"))
        // While the source is disabled, event returns null and writes nothing, which is why the
        // file ends up with only two lines.
        assertNull(source.event("demo", null, null, "tick", "success", null, emptyMap<String, Any>(), null))
        enabled = true
        val ref = source.event("demo", "panel", null, "tick", "success", null, mapOf("count" to 3), null)
        // The start line comes first, so the first event written after it gets sequence number 2.
        assertEquals(2L, ref?.seq)
        // The id is still held by the open source, so opening it again fails with
        // IllegalStateException.
        assertThrows<IllegalStateException> { Diagnostics.open(id, { true }, emptyMap<String, Any>(), emptyMap<String, Any>()) }
        source.close()

        val lines = Files.readAllLines(Paths.get(System.getProperty("user.dir"), "$id.log"))
        assertEquals(2, lines.size)
        val start = JSONObject(lines[0])
        assertEquals("session", start.getString("feature"))
        assertEquals("start", start.getString("phase"))
        // The first map given to open ends up under the start line's producerBuild field.
        assertEquals("7", start.getJSONObject("fields").getJSONObject("producerBuild").getString("build"))
        val event = JSONObject(lines[1])
        assertEquals(2, event.getInt("seq"))
        // Both lines carry the same session value, which ties events to their start line.
        assertEquals(start.getString("session"), event.getString("session"))
        assertEquals(3, event.getJSONObject("fields").getInt("count"))
        // Closing released the id, so it opens again.
        Diagnostics.open(id, { true }, emptyMap<String, Any>(), emptyMap<String, Any>()).close()
    }

    @Test
    fun `a measured sample is keyed by its operation name under its category`() {
        val id = "gameui-perf-${System.nanoTime()}"
        val source = Diagnostics.open(id, { true }, emptyMap<String, Any>(), emptyMap<String, Any>())
        val owner = Any()
        // measure takes the owner, the panel, the operation name and the lifecycle, plus a fields
        // lambda; the block's result, 1, is returned to the caller.
        source.performance { true }.measure<Int, RuntimeException>(owner, "panel", "load", "startup", { emptyMap() }, null) { 1 }
        source.close()
        // The sample is taken from the file's last line, after close.
        val sample = JSONObject(Files.readAllLines(Paths.get(System.getProperty("user.dir"), "$id.log")).last())
        assertEquals("startup", sample.getString("lifecycle"))
        // The operations map holds only the operation name "load", with "startup" written
        // separately as the lifecycle.
        assertEquals(setOf("load"), sample.getJSONObject("fields").getJSONObject("operations").keySet())
    }

    @Test
    fun `ids that are not plain file names are refused`() {
        // Refused ids: one leaving the directory, one in upper case, a Windows device name, the
        // mod's own calvavo log name and a name that ends in a dot.
        for (id in listOf("../escape", "Upper", "nul.x", "calvavo", "ends.")) {
            assertThrows<IllegalArgumentException> { Diagnostics.open(id, { true }, emptyMap<String, Any>(), emptyMap<String, Any>()) }
        }
    }
}
