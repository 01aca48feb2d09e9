/*
 * Adapts SayaFilterApi to the Provider interface, so SayaHullPrefilter can filter hull specs
 * without calling that API directly.
 */
package calvavo.compatibility

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import data.scripts.saya.api.SayaFilterApi
import lunalib.lunaSettings.LunaSettings

internal class SayaHullBridge : SayaHullPrefilter.Provider<ShipHullSpecAPI> {
    override fun version(): Int = SayaFilterApi.getApiVersion()
    override fun healthy(): Boolean = SayaFilterApi.isHealthy()
    override fun errors(): Int = SayaFilterApi.errorCount()
    override fun accepts(value: ShipHullSpecAPI): Boolean = SayaFilterApi.acceptHull(value)

    // The stored LunaLib settings must match what the provider reports it is using.
    override fun settings(): List<Boolean> {
        // Order matters: the actual and effective lists are compared element by element, so these
        // IDs must line up with the three SayaFilterApi getters below.
        val ids = listOf("saya_exclude_dhull", "saya_allow_super", "saya_allow_unpriced")
        val actual = ids.map {
            LunaSettings.getBoolean(SayaHullPrefilter.MOD_ID, it)
                ?: error("Missing provider setting")
        }
        val effective = listOf(
            SayaFilterApi.settingExcludeDHull(),
            SayaFilterApi.settingAllowSuper(),
            SayaFilterApi.settingAllowUnpriced()
        )
        check(actual == effective) { "Provider settings unavailable or inconsistent" }
        return actual
    }
}
