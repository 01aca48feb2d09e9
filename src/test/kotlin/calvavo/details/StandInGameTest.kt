/*
 * Runs the stand-in game with the mod as a user does (the launcher and its commands, each test in a
 * run directory of its own) and checks what the screen shows: the mod's start with its campaign
 * refit loop and the Alt-key detail pages, settings changed through LunaLib, and the LunaLib
 * title-button guard in the title combat.
 */
package calvavo.details

import calvavo.standin.StandInScreens
import calvavo.ui.controls.LunaTitleButtonGuard
import lunalib.backend.scripts.CombatHandler
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.combat.Combats
import java.io.File

class StandInGameTest {
    @TempDir
    lateinit var runDir: File

    private val savedSettings get() = File(runDir, "saves/common/LunaSettings/calvavo.json")

    /** The screens printed by the launcher for these commands. */
    private fun play(vararg commands: String): List<String> = StandInScreens.play(runDir, *commands)

    @Test
    fun `Alt shows the weapon page over a fitted slot, the hull page over the ship, and in the picker a comparison with the fitted weapon`() {
        val screens = play(
            "new-game", "tab refit", "frames 2",
            "hover WS0001", "key LMENU down", "frames 3", "screen", "key LMENU up", "frames 2",
            "hover Wren (wren_standard)", "key LMENU down", "frames 3", "screen", "key LMENU up", "frames 2", "screen",
            "slot WS0001", "frames 3", "hover Tack Gun x2", "key LMENU down", "frames 3", "screen", "key LMENU up", "frames 2",
        )
        assertTrue("\"Needle Gun\"" in screens[0] && "Current damage" in screens[0] && "\"Projectile · Small" in screens[0], screens[0])
        assertTrue("\"Wren\"" in screens[1] && "Hitpoints" in screens[1], screens[1])
        assertFalse("HullDetailInspector" in screens[2], screens[2])
        assertTrue("Tack Gun compared with Needle Gun" in screens[3] && "Refire * | 0.35 | 0.50 * | -0.15" in screens[3], screens[3])
    }

    @Test
    fun `settings changed through LunaLib apply at once, and a legacy saved value is migrated`() {
        savedSettings.parentFile.mkdirs()
        savedSettings.writeText("""{"calvavo_hullModCategoryUI": "Vanilla"}""")
        val screens = play(
            "new-game", "tab refit", "frames 2", "set calvavo_weaponDetailMode TOGGLE_ALT",
            "hover WS0001", "key LMENU down", "frames 2", "key LMENU up", "frames 2", "screen",
            "set calvavo_detailKey 184", "frames 2", "screen",
        )
        // The toggled page stays after Alt is released, with its close button; a new detail key ends it.
        assertTrue("\"Needle Gun\"" in screens[0] && "\"X\"" in screens[0], screens[0])
        assertFalse("\"Needle Gun\"" in screens[1], screens[1])
        val saved = JSONObject(savedSettings.readText())
        assertEquals("VANILLA", saved.getString("calvavo_hullModPanelMode"))
        assertFalse(saved.has("calvavo_hullModCategoryUI"))
    }

    @Test
    fun `the title button guard parks LunaLib's cooldown in the title combat until released`() {
        play()
        val handler = Combats.title().combatMap.String().map { it.plugin }.filterIsInstance<CombatHandler>().single()
        handler.cooldown = 0.25f
        LunaTitleButtonGuard.update(true)
        assertEquals(1000f, handler.cooldown)
        LunaTitleButtonGuard.release()
        assertEquals(0.25f, handler.cooldown)
    }
}
