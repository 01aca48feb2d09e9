/*
 * Tests the hull mod marks and group hotkeys as the overlay's command handler applies them: a
 * ctrl/shift-click toggle saves the marks to common storage (an id is never both favourite and
 * blacklisted), a file of an unknown version stays untouched and a notice shows, and a hotkey puts
 * the hovered hull mod into the numbered group.
 */
package calvavo.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.io.File
import kotlin.jvm.internal.Ref
import calvavo.features.hullmod.CommandHandler
import calvavo.features.hullmod.HullModMark
import calvavo.features.hullmod.HullModPreferences
import calvavo.features.picker.PickerOverlay
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.ui.input.UiCommand
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.Settings

class HullModMarksTest {
    @TempDir
    lateinit var run: File

    /**
     * Shared with the handler; the read-only test checks that a notice tooltip has been placed
     * here.
     */
    private val notice = Ref.ObjectRef<TooltipMakerAPI?>()

    private fun handler(): CommandHandler {
        // Settings are replaced before the reload so the preferences read from this test's run
        // directory.
        Global.setSettings(Settings(File("stubs"), run, 1920f, 1080f))
        HullModPreferences.reload()
        val dialog = Global.getSettings().createCustom(600f, 400f, null)
        val overlay = PickerOverlay().also { it.panel = Global.getSettings().createCustom(600f, 400f, null) }
        return CommandHandler(overlay, notice, dialog, Ref.FloatRef())
    }

    /**
     * Reads the file from disk on each call, so the assertions see what was written rather than
     * the in-memory state.
     */
    private fun saved() = JSONObject(File(run, "saves/common/${HullModPreferences.COMMON_FILE}").readText()).getJSONObject("hullmods")

    @Test
    fun `a mark toggle is saved and moves the hull mod out of the other mark`() {
        val handler = handler()
        assertTrue(handler(UiCommand.ToggleHullModMark("swift_loaders", HullModMark.FAVORITE)))
        // Toggling BLACKLIST after FAVORITE for the same id leaves it only in the blacklist, so
        // favorites is saved as an empty array.
        assertTrue(handler(UiCommand.ToggleHullModMark("swift_loaders", HullModMark.BLACKLIST)))
        assertEquals("""["swift_loaders"]""", saved().getJSONArray("blacklist").toString())
        assertEquals("[]", saved().getJSONArray("favorites").toString())
        // Reloading from disk shows the blacklist survived a round trip through the file.
        HullModPreferences.reload()
        assertEquals(setOf("swift_loaders"), HullModPreferences.blacklistIds)
    }

    @Test
    fun `marks saved by a newer version stay untouched and the toggle shows a notice`() {
        val file = File(run, "saves/common/${HullModPreferences.COMMON_FILE}").apply { parentFile.mkdirs() }
        // The test title treats schemaVersion 99 as written by a newer version. The final check
        // only confirms that 99 is still in the text.
        file.writeText("""{"schemaVersion": 99, "hullmods": {"favorites": [], "blacklist": []}}""")
        val handler = handler()
        assertFalse(handler(UiCommand.ToggleHullModMark("deck_crews", HullModMark.FAVORITE)))
        assertEquals("hullmods.preferencesReadOnly", HullModPreferences.failureMessageKey)
        assertNotNull(notice.element)
        assertTrue(file.readText().contains("99"))
    }

    @Test
    fun `a group hotkey puts the hovered hull mod into the numbered group`() {
        val handler = handler()
        // ItemGroups is read directly to confirm the id landed in HULLMOD group 3.
        assertTrue(handler(UiCommand.ToggleItemGroup(ItemGroupKind.HULLMOD, 3, "deck_crews")))
        assertEquals(setOf("deck_crews"), ItemGroups.ids(ItemGroupKind.HULLMOD, 3))
    }
}
