/*
 * The picker jobs in the stand-in game, through the launcher's commands: the mod's panels in the native
 * weapon and wing pickers with their search, suggestion rows, filters, source tree and item group keys
 * narrowing the native list, the explanation of an empty list, a settings change rebuilding an open
 * picker, and the cargo grid's ValueBorders tier overlay.
 */
package calvavo.picker

import calvavo.standin.StandInScreens.listed
import calvavo.standin.StandInScreens.play
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import valueborders.VBOverrides
import java.io.File

class PickerJobsTest {
    /**
     * A fresh run directory for each test. The saves/common files below are written under it.
     */
    @TempDir
    lateinit var runDir: File

    /**
     * The shared opening starts a new game, goes to the refit tab, opens slot WS0003's weapon
     * picker and waits 5 frames.
     */
    private val weaponPicker = arrayOf("new-game", "tab refit", "slot WS0003", "frames 5")

    /**
     * VBOverrides is reached statically, so the glow_beam override set by the tier test would
     * otherwise outlive that test.
     */
    @AfterEach
    fun noOverride() = VBOverrides.set("weapon", "glow_beam", null)

    @Test
    fun `the weapon picker carries the mod's panels and its search narrows the native list`() {
        // play returns one dump per "screen" command, in order. The 30 frames give the typed
        // search time to apply.
        val screens = play(runDir, *weaponPicker, "screen", "click Search", "type gun", "frames 30", "screen")
        assertTrue("\"Weapon filters\"" in screens[0] && "\"6 weapons\"" in screens[0], screens[0])
        // listed gives pairs whose second part is a row's label. Of the 6 weapons, only the two
        // guns match "gun".
        assertEquals(listOf("Needle Gun x4", "Tack Gun x2"), listed(screens[1]).map { it.second }, screens[1])
        assertTrue("\"2 weapons\"" in screens[1], screens[1])
    }

    @Test
    fun `a tag prefix in the weapon search shows its suggestion row`() {
        val screen = play(runDir, *weaponPicker, "click Search", "type #be", "frames 3", "screen").single()
        assertTrue("\"#Beam\"" in screen, screen)
    }

    @Test
    fun `a type filter click leaves only that type in the native list`() {
        // Three of the six weapons are ballistic, and the count label follows the list.
        val screen = play(runDir, *weaponPicker, "click Ballistic", "frames 2", "screen").single()
        assertEquals(listOf("Needle Gun x4", "Rivet Cannon x1", "Tack Gun x2"), listed(screen).map { it.second }, screen)
        assertTrue("\"3 weapons\"" in screen, screen)
    }

    @Test
    fun `All in the advanced Firing group shows every weapon the other filters allow`() {
        // A fixed screen position for Firing's "All", so a layout change moves the target.
        val screen = play(runDir, *weaponPicker, "click-at 1214 728", "frames 3", "screen").single() // Firing's "All"
        assertEquals(6, listed(screen).size, screen)
        assertTrue("\"6 weapons\"" in screen, screen)
    }

    @Test
    fun `a group key over a weapon row puts the weapon into that item group`() {
        // Pressing key 1 while hovering assigns Glow Beam to group 1. Choosing group 1 in the
        // Groups panel then narrows the list to it.
        val screen = play(runDir, *weaponPicker, "hover Glow Beam", "key 1 down", "key 1 up",
            "frames 3", "click Groups", "frames 3", "click 1", "frames 3", "screen").single()
        assertTrue("glow_beam" in File(runDir, "saves/common/calvavo_item_groups.json").readText())
        assertEquals(listOf("Glow Beam x2"), listed(screen).map { it.second }, screen)
    }

    @Test
    fun `a search with no match explains why the weapon list is empty`() {
        val screen = play(runDir, *weaponPicker, "click Search", "type zzz", "frames 30", "screen").single()
        // The explanation names the search and how many weapons it hides.
        assertTrue("\"Clear Search: zzz to see 6\"" in screen, screen)
    }

    @Test
    fun `the wing picker carries the mod's panels and its search narrows the native list`() {
        // Opening fighter bay 0 of the Heron brings up the wing picker. Its count reads "N
        // matched", not "N weapons".
        val screens = play(runDir, "new-game", "tab refit", "click Heron", "bay 0", "frames 5", "screen",
            "click Search", "type moth", "frames 30", "screen")
        assertTrue("\"Fighter filters\"" in screens[0], screens[0])
        assertEquals(listOf("Moth Wing x1"), listed(screens[1]).map { it.second }, screens[1])
        assertTrue("\"1 matched\"" in screens[1], screens[1])
    }

    @Test
    fun `choosing a design in the wing source tree narrows the native list`() {
        // The path runs through the Designs tree: expand Base game, then choose Foundry.
        val screen = play(runDir, "new-game", "tab refit", "click Heron heron_standard", "bay 0", "frames 5",
            "click Designs", "frames 2", "click [+] Base game", "frames 2", "click Foundry", "frames 3", "screen").single()
        assertEquals(listOf("Moth Wing x1"), listed(screen).map { it.second }, screen)
    }

    @Test
    fun `turning on two columns lays out the open weapon picker again`() {
        val screen = play(runDir, *weaponPicker, "set calvavo_weaponTwoColumnDisplay true", "frames 3", "screen",
            "set calvavo_weaponTwoColumnDisplay false").single()
        // Rows falling into two distinct first values means two columns.
        assertEquals(2, listed(screen).map { it.first }.distinct().size, screen)
    }

    @Test
    fun `a tier key over a cargo stack changes its ValueBorders tier under the overlay`() {
        // No override may exist before the key press.
        assertNull(VBOverrides.get("weapon", "glow_beam"))
        // The cargo tab gets 70 frames to settle, and the ADD key is held for 90 frames.
        val screen = play(runDir, "new-game", "tab cargo", "frames 70", "hover Glow Beam x2", "key ADD down", "frames 90",
            "key ADD up", "frames 2", "screen").single()
        // The overlay is searched for only after CargoDataGridView in the dump, so it must sit
        // under the grid.
        assertTrue("plugin calvavo.features.picker.PickerOverlay" in screen.substringAfter("CargoDataGridView"), screen)
        assertNotNull(VBOverrides.get("weapon", "glow_beam"))
    }
}
