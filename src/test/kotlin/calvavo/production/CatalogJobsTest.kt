/*
 * The public API's catalog in the stand-in game, opened as the API example opens it (F9 on the campaign
 * screen), through the launcher's commands: its search narrowing the catalog's items.
 */
package calvavo.production

import apiexample.ApiExamplePlugin
import calvavo.standin.StandInScreens.play
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CatalogJobsTest {
    @TempDir
    lateinit var runDir: File

    @Test
    fun `the catalog's search narrows its items`() {
        // A launcher run earlier in this JVM left the example's diagnostics source open; its plugin
        // opens it again when this run loads it.
        ApiExamplePlugin.log?.close()
        val screen = play(runDir, "new-game", "key F9 down", "key F9 up", "frames 5", "click Close", "frames 3",
            "click-at 600 933", "type arc", "frames 60", "screen").single()
        assertTrue("\"1 items\"" in screen && "\"Arc Lance\"" in screen && "\"Sun Spear\"" !in screen, screen)
    }

    @Test
    fun `a second F9 replaces the example's panel and opens its faction dialog again`() {
        ApiExamplePlugin.log?.close()
        val screen = play(runDir, "new-game", "key F9 down", "key F9 up", "frames 5",
            "key F9 down", "key F9 up", "frames 5", "screen").single()
        assertEquals(1, Regex("""plugin apiexample\.ApiTour.Driver""").findAll(screen).count(), screen)
        assertTrue("\"Pick a faction\"" in screen, screen)
    }
}
