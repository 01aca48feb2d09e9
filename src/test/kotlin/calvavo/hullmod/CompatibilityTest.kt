/*
 * Tests the compatibility jobs: another refit picker mod leaves the refit pickers native (production
 * keeps its mode), the Saya prefilter drops the hulls the Saya API rejects, and the ValueBorders
 * bridge steps a weapon's tier and reads it back.
 */
package calvavo.hullmod

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import java.lang.reflect.Proxy
import calvavo.compatibility.CompatibilityPanel
import calvavo.compatibility.PickerCompatibility
import calvavo.compatibility.SayaHullBridge
import calvavo.compatibility.SayaHullPrefilter
import calvavo.compatibility.ValueBordersBridge
import calvavo.configuration.PanelTakeoverMode
import lunalib.lunaSettings.LunaSettings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Exercises three compatibility paths on live objects. PickerCompatibility turns a requested
 * takeover mode into the effective one, given the list of other loaded mods. SayaHullPrefilter
 * filters a hull list using boolean settings loaded through LunaSettings and a bridge made by a
 * factory. ValueBordersBridge changes a weapon's rank and reads it back. The mod list in
 * PickerCompatibility is shared state, so the first test resets it in a finally block.
 */
class CompatibilityTest {
    @Test
    fun `another refit picker mod leaves the refit pickers native`() {
        // One other loaded mod is registered as an (id, version) pair.
        PickerCompatibility.initialize(listOf("refitfilters" to "1.4.2"))
        try {
            assertEquals(PanelTakeoverMode.VANILLA, PickerCompatibility.effective(CompatibilityPanel.HULLMOD, PanelTakeoverMode.ENHANCED))
            assertEquals(PanelTakeoverMode.ENHANCED, PickerCompatibility.effective(CompatibilityPanel.PRODUCTION, PanelTakeoverMode.ENHANCED))
        } finally {
            // Resetting to an empty list in finally keeps the shared mod list from leaking into
            // later tests, even when an assertion above fails. The check after the block depends
            // on this reset.
            PickerCompatibility.initialize(emptyList())
        }
        assertEquals(PanelTakeoverMode.ENHANCED, PickerCompatibility.effective(CompatibilityPanel.HULLMOD, PanelTakeoverMode.ENHANCED))
    }

    /**
     * Only getHullId and hasTag answer; every other proxied method returns null, which the proxy
     * turns into a NullPointerException for any primitive return type.
     */
    private fun hull(id: String): ShipHullSpecAPI =
        Proxy.newProxyInstance(ShipHullSpecAPI::class.java.classLoader, arrayOf(ShipHullSpecAPI::class.java)) { _, method, _ ->
            when (method.name) {
                "getHullId" -> id
                "hasTag" -> false
                else -> null
            }
        } as ShipHullSpecAPI

    @Test
    fun `the Saya prefilter drops the hulls the Saya API rejects`() {
        // Only saya_exclude_dhull defaults to true, so with these defaults only the hull whose id
        // ends in _D is expected to be dropped.
        val rows = JSONArray(listOf("saya_exclude_dhull", "saya_allow_super", "saya_allow_unpriced").map {
            JSONObject(mapOf("fieldID" to it, "fieldType" to "Boolean", "defaultValue" to (it == "saya_exclude_dhull").toString()))
        })
        LunaSettings.load(SayaHullPrefilter.MOD_ID, rows, null)
        val hulls = listOf(hull("wren"), hull("wren_default_D"))
        val result = SayaHullPrefilter.apply(hulls, true, { true }, { SayaHullBridge() })
        assertEquals(listOf("wren"), result.values.map { it.hullId })
        // fields takes the input size, 2 here, and the result records one exclusion because one of
        // the two hulls was removed.
        assertEquals(1, result.fields(hulls.size)["excluded"])
    }

    @Test
    fun `the ValueBorders bridge steps a tier up and reads it back`() {
        val bridge = ValueBordersBridge()
        // The starting rank is read first, so the test checks a step of +1 without depending on
        // the weapon's initial tier.
        val before = bridge.rank("calvavo_test_gun", 600f)
        assertTrue(bridge.adjust("calvavo_test_gun", 600f, 1))
        assertEquals(before + 1, bridge.rank("calvavo_test_gun", 600f))
    }
}
