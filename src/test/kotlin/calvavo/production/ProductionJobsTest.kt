/*
 * The custom production takeover in the stand-in game, through the launcher's commands: the mod's
 * sidebar beside the native ship browser, its search and its source tree narrowing the browser's rows,
 * and Clear (Ctrl+R) leaving the sidebar whole.
 */
package calvavo.production

import calvavo.standin.StandInScreens.play
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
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

    @Test
    fun `Clear leaves the sidebar whole and working, and a source search updates the fixed filters`() {
        val screen = play(runDir, "set calvavo_dumpUiDiagnostics true", "new-game", "production", "frames 5",
            "click-at 1750 892", "type kes", "frames 30",
            "hover Custom production", "key LCONTROL down", "key R down", "key R up", "key LCONTROL up", "frames 20",
            "click Frigates", "frames 10", "screen").single()
        assertTrue("\"Custom production\"" in screen && "\"Showing: All\"" in screen && "\"Base game (2)\"" in screen, screen)
        assertEquals(listOf("Wren", "Wren Lancer", "Kite"), rows(screen), screen)
        // The mod writes calvavo.log in the process's working directory.
        assertFalse("fixed_content_update_failed" in File("calvavo.log").readText())
    }
}
