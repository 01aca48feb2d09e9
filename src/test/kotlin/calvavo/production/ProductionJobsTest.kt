/*
 * The custom production takeover in the stand-in game, through the launcher's commands: the mod's
 * sidebar beside the native ship browser, its search and its source tree narrowing the browser's rows.
 */
package calvavo.production

import calvavo.standin.StandInScreens.play
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ProductionJobsTest {
    @TempDir
    lateinit var runDir: File

    private fun rows(screen: String) = Regex("""RowButton \[[^]]+] "([^|"]+) \|""").findAll(screen).map { it.groupValues[1] }.toList()

    @Test
    fun `the production sidebar's search and source tree narrow the ship browser`() {
        val screens = play(runDir,
            "new-game", "production", "frames 5", "screen",
            "click-at 1750 926", "type wren", "key RETURN down", "key RETURN up", "frames 30", "screen",
            "new-game", "production", "frames 5", "click Mods", "frames 2", "click Kestrel Works", "frames 5", "screen")
        assertTrue("\"Custom production\"" in screens[0] && "\"Kestrel Works (1)\"" in screens[0], screens[0])
        assertEquals(9, rows(screens[0]).size, screens[0])
        assertEquals(listOf("Wren", "Wren Lancer"), rows(screens[1]), screens[1])
        assertEquals(listOf("Kite"), rows(screens[2]), screens[2])
    }
}
