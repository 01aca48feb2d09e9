/*
 * The hull mod picker takeover in the stand-in game, through the launcher's commands: the mod's sidebar
 * mounted in the native picker, its search narrowing the native rows, a group key over a row with no
 * click first, and closing the tab removing it; a second design or mod source chosen in the sidebar
 * showing that source's rows.
 */
package calvavo.hullmod

import calvavo.standin.StandInScreens.play
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HullModJobsTest {
    @TempDir
    lateinit var runDir: File

    // The sidebar's filters live as long as the process; each test starts from none.
    @BeforeEach
    fun noFilters() = calvavo.features.hullmod.HullModUI.searchState.reset()

    private fun rows(screen: String) = Regex("""RowButton \[[^]]+] "([^|"]+) \|""").findAll(screen).map { it.groupValues[1] }.toList()

    @Test
    fun `the hull mod sidebar mounts, its search narrows the native rows, and closing the tab tears it down`() {
        val screens = play(runDir, "new-game", "tab refit", "hullmods", "frames 5", "screen",
            "click Search", "type deck", "frames 30", "screen", "tab none", "frames 2", "screen")
        assertTrue("HullModSidebarBuilder\$Surface" in screens[0], screens[0])
        assertEquals(listOf("Swift Loaders", "Deck Crews", "Kite Braces"), rows(screens[0]), screens[0])
        assertEquals(listOf("Deck Crews"), rows(screens[1]), screens[1])
        assertFalse("HullModSidebarBuilder" in screens[2] || "hull mod picker" in screens[2], screens[2])
    }

    @Test
    fun `a second design or mod source chosen in the sidebar shows that source's rows`() {
        val screens = play(runDir, "new-game", "tab refit", "hullmods", "frames 5", "click Designs", "click Common", "frames 3",
            "click Foundry", "frames 3", "screen", "click All designs", "frames 3", "screen",
            "click Mods", "frames 3", "click Base game", "frames 3", "click Kestrel Works", "frames 3", "screen")
        assertEquals(listOf("Swift Loaders", "Deck Crews"), rows(screens[0]), screens[0])
        assertEquals(listOf("Swift Loaders", "Deck Crews", "Kite Braces"), rows(screens[1]), screens[1])
        assertEquals(listOf("Kite Braces"), rows(screens[2]), screens[2])
    }

    @Test
    fun `a group key over a row acts right after the picker opens, with no search field taking the focus`() {
        play(runDir, "new-game", "tab refit", "hullmods", "frames 5", "hover Deck Crews", "key 1 down", "key 1 up", "frames 2")
        assertTrue("deck_crews" in File(runDir, "saves/common/calvavo_item_groups.json").readText())
    }
}
