/*
 * Tests the settings rules RefitSettings.reload applies to values read from LunaLib: range clamps
 * and panel mode parsing, including the legacy hull-mod style migration.
 */
package calvavo.details

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.PickerRangeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SettingsRulesTest {
    @Test
    fun `ranges are clamped to 0 to 99000 with the maximum above the minimum`() {
        // normalize takes the minimum and the maximum and returns them as an IntRange, which keeps
        // a valid pair as it is.
        assertEquals(0..1500, PickerRangeSettings.normalize(0, 1500))
        // A maximum at or below the minimum is raised to one above it: 500 and 200 give 500..501.
        assertEquals(500..501, PickerRangeSettings.normalize(500, 200))
        // Both ends are clamped into 0 to 99000: -10 becomes 0 and 200000 becomes 99000.
        assertEquals(0..99_000, PickerRangeSettings.normalize(-10, 200_000))
        // Here the minimum 120000 clamps to 99000 and the maximum cannot go above the cap, so the
        // minimum is pulled down to 98999 to keep the maximum above it.
        assertEquals(98_999..99_000, PickerRangeSettings.normalize(120_000, 5))
    }

    @Test
    fun `panel modes parse case-insensitively and fall back to enhanced`() {
        // Surrounding whitespace is trimmed and case is ignored.
        assertEquals(PanelTakeoverMode.VANILLA, PanelTakeoverMode.parse(" vanilla "))
        // Null and unrecognized text both give ENHANCED, so a bad stored value never fails the
        // reload.
        assertEquals(PanelTakeoverMode.ENHANCED, PanelTakeoverMode.parse(null))
        assertEquals(PanelTakeoverMode.ENHANCED, PanelTakeoverMode.parse("unknown"))
    }

    @Test
    fun `a stored hull panel mode wins over the legacy style, which only applies when it is absent`() {
        // The first argument is the stored panel mode and the second is the legacy style; a stored
        // mode wins even when the legacy value says otherwise.
        assertEquals(PanelTakeoverMode.ENHANCED, PanelTakeoverMode.migrateHullmod("ENHANCED", "Vanilla"))
        // With no stored mode the legacy value decides, and "vanilla" maps to VANILLA in any case.
        assertEquals(PanelTakeoverMode.VANILLA, PanelTakeoverMode.migrateHullmod(null, "vanilla"))
        // A legacy style other than vanilla, such as "Category", migrates to ENHANCED.
        assertEquals(PanelTakeoverMode.ENHANCED, PanelTakeoverMode.migrateHullmod(null, "Category"))
    }
}
