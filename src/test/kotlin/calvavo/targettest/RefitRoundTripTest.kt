/*
 * Runs the target test in the stand-in game the way a player does, through the launcher's commands:
 * from an installed weapon's detail page (Alt over a slot, "Target test") and from a weapon's
 * detail page in the weapon picker, through the setup dialog, the refit simulation and back to the
 * report or the picker, the theory shown for the weapon(s) the test opened with, the weapon browser
 * filling side B, and a new game dropping a run in progress.
 */
package calvavo.targettest

import com.fs.starfarer.api.Global
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Launcher

class RefitRoundTripTest {
    companion object {
        /** One stand-in game for the class (the mods load once); each test starts a new game. */
        private val launcher by lazy {
            Launcher(generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "mod_info.json").exists() }).also { it.start() }
        }
        private val run = Launcher::class.java.getDeclaredMethod("run", String::class.java).apply { isAccessible = true }
    }

    /** Runs launcher commands and gives what they printed. */
    private fun commands(vararg lines: String): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            lines.forEach { run.invoke(launcher, it) }
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    // Each Alt press starts released: a release made while the test dialog holds the input does not reach the Alt tracker.
    private val toDetailPage = arrayOf("new-game", "tab refit", "frames 3", "hover WS0003", "key LMENU up", "key LMENU down", "frames 3")

    @AfterEach
    fun noGame() {
        Global.setSector(null)
        Global.setCombatEngine(null)
    }

    @Test
    fun `an installed weapon's test runs in the simulation and its report pages show`() {
        val setup = commands(*toDetailPage, "click Target test", "key LMENU up", "frames 3", "click 5 s", "frames 2", "screen")
        assertTrue(setup.contains("\"Target test setup\"") && setup.contains("\"5 s\" (checked enabled)"), setup)
        val run = commands("click Start test", "frames 1200", "screen")
        assertTrue(run.contains("state: combat") && run.contains("combat message: A Rivet Cannon: hull 480.0"), run)
        assertTrue(run.contains("state: CampaignState") && run.contains("\"A · Rivet Cannon  480.0\""), run)
        val details = commands("click Details", "frames 2", "screen")
        assertTrue(details.contains("\"Hull | 480.0\""), details)
    }

    @Test
    fun `the picker's Target test compares the weapon with the mounted one and closing returns to the picker`() {
        val setup = commands("new-game", "tab refit", "frames 3", "slot WS0003", "frames 5", "hover Arc Lance x2",
            "key LMENU up", "key LMENU down", "frames 5", "click Target test", "key LMENU up", "frames 3", "screen")
        assertTrue(setup.contains("\"Arc Lance against Rivet Cannon\"") && setup.contains("\"128.6\"") && !setup.contains("weapon picker for WS0003"), setup)
        val closed = commands("click Close", "frames 3", "screen")
        assertTrue(closed.contains("weapon picker for WS0003") && !closed.contains("\"Target test setup\""), closed)
    }

    @Test
    fun `the picker's Target test on an empty slot tests the weapon alone`() {
        val setup = commands("new-game", "tab refit", "frames 3", "slot WS0005", "frames 5", "hover Arc Lance x2",
            "key LMENU up", "key LMENU down", "frames 5", "click Target test", "key LMENU up", "frames 3", "screen")
        assertTrue(setup.contains("\"Start test\" (enabled)") && !setup.contains("Arc Lance against"), setup)
    }

    @Test
    fun `the setup and the Analysis page show the theory of the detail page's weapon`() {
        val setup = commands(*toDetailPage, "click Target test", "key LMENU up", "frames 3", "click 5 s", "frames 2", "screen")
        assertTrue(setup.contains("\"80.0\"") && !setup.contains("\"Unavailable\""), setup)
        val analysis = commands("click Start test", "frames 1200", "click Analysis", "frames 2", "screen")
        assertTrue(analysis.contains("\"80.0\"") && !analysis.contains("\"Unavailable\""), analysis)
    }

    @Test
    fun `the weapon browser fills side B of the setup`() {
        val browser = commands(*toDetailPage, "click Target test", "key LMENU up", "frames 3", "click Empty", "frames 3", "screen")
        assertTrue(browser.contains("\"Arc Lance\"") && browser.contains("\"Sun Spear\""), browser)
        val setup = commands("click Arc Lance", "frames 3", "screen")
        assertTrue(setup.contains("\"Rivet Cannon against Arc Lance\""), setup)
    }

    @Test
    fun `the ship catalog draws each ship's thumbnail`() {
        val catalog = commands(*toDetailPage, "click Target test", "key LMENU up", "frames 3", "click Ships", "frames 3", "click Choose ship", "frames 5", "screen")
        assertTrue(catalog.contains("\"Wren-class\"") && catalog.contains("76x76] \"ships:1\""), catalog)
    }

    @Test
    fun `a new game drops a run in progress`() {
        commands(*toDetailPage, "click Target test", "key LMENU up", "frames 3", "click Start test", "frames 60")
        val after = commands("new-game", "tab refit", "frames 5", "screen")
        assertFalse(after.contains("Target test"), after)
    }
}
