/*
 * Combat plugin that also receives damage callbacks for a target test, keeping running damage
 * totals for a main window and a tail window and turning them into a live on-screen readout.
 * showLiveDamage runs only in the firing and settling phases: it calls flushFloatingDamage,
 * rebuilds the text rows at a throttled rate, then sends rows, DPS samples and totals to the
 * overlay every frame. run is lateinit and must be assigned before any frame reaches
 * showLiveDamage.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import java.util.Locale
import calvavo.localization.I18n

class TargetTestCombat : BaseEveryFrameCombatPlugin(), DamageListener {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var run: TargetTestRun
    var profile = TargetTestProfile()
    private var settings = TargetTestSettings()
    private var air: TargetTestAirDefense? = null
    private var damage = TargetTestDamage()
    /**
     * Captured separately from damage and shown in the tail row unless air-count mode takes that
     * row.
     */
    private var tail = TargetTestDamage()
    private val liveDamage = TargetTestLiveDamage()
    private var liveRefreshSeconds = 0.0f
    private var livePanel: List<String> = emptyList()
    private val dpsSeries = TargetTestDpsSeries()
    private var firingSeconds = 0.0f


    private fun showLiveDamage(engine: CombatEngineAPI, amount: Float) {
        if (run.phase !in setOf(TargetTestRun.Phase.FIRING, TargetTestRun.Phase.SETTLING)) return
        flushFloatingDamage(engine, amount)
        liveRefreshSeconds += amount
        // && binds tighter than ||, so rows rebuild when empty, after 0.20 s, or after 0.10 s if
        // new damage is marked dirty. For example, dirty at 0.12 s rebuilds, but clean at 0.15 s
        // keeps the old rows.
        if (livePanel.isEmpty() || liveRefreshSeconds >= 0.20f || liveDamage.dirty && liveRefreshSeconds >= 0.10f) {
            val main = TargetTestChannels.capture(damage)
            val endurance = TargetTestChannels.capture(tail)
            // Example: 1500 damage over 3 s of firing gives 500; zero firing time yields 0 instead
            // of dividing by zero.
            val sustained = if (firingSeconds > 0f) main.damage / firingSeconds else 0.0
            livePanel = listOf(
                I18n.text("targetTest.live.title", "side" to if (run.round == 0) "A" else "B"),
                I18n.text("targetTest.live.summary", "damage" to liveNumber(main.damage), "dps" to liveNumber(sustained)),
                I18n.text("targetTest.live.hullArmor", "hull" to liveNumber(main.hull), "armor" to liveNumber(main.armor)),
                I18n.text("targetTest.live.shieldEmp", "shield" to liveNumber(main.shield), "emp" to liveNumber(main.emp)),
                if (profile.airDefense && settings.airCountMode) I18n.text(
                    "targetTest.air.liveProgress",
                    "packets" to (air?.result()?.packets ?: 0),
                    "pending" to ((air?.result()?.pending ?: 0) + (air?.result()?.attacks?.pending ?: 0)),
                    "seconds" to liveNumber(firingSeconds.toDouble()),
                ) else I18n.text(
                    "targetTest.live.tailValues",
                    "damage" to liveNumber(endurance.damage),
                    "emp" to liveNumber(endurance.emp),
                ),
                I18n.text(
                    "targetTest.live.hitValues",
                    "mean" to (liveDamage.singleHitMean?.let(::liveNumber) ?: "-"),
                    "max" to (liveDamage.singleHitMax?.let(::liveNumber) ?: "-"),
                ),
            )
            // Resetting the timer restarts both throttle intervals from this rebuild.
            liveRefreshSeconds = 0f
            liveDamage.refreshed()
        }
        // Runs every frame with possibly reused rows; cumulative damage sums hull, armor and
        // shield but leaves out EMP.
        liveOverlay.update(
            rows = livePanel,
            dt = amount,
            dpsSamples = dpsSeries.snapshot(),
            activeSeconds = firingSeconds,
            cumulativeDamage = damage.hull + damage.armor + damage.shield,
            weaponName = Global.getSettings().getWeaponSpec(run.sample.weaponId)?.weaponName ?: run.sample.weaponId,
            sideLabel = if (run.round == 0) "A" else "B",
        )
    }
    private val liveOverlay = TargetTestLivePanel()

    /**
     * Locale.ROOT keeps a dot as the decimal separator. 1234.56 becomes "1234.6", while 12345678
     * switches to "1.23e+07".
     */
    private fun liveNumber(value: Double): String =
        String.format(Locale.ROOT, if (value >= 10_000_000.0) "%.3g" else "%.1f", value)
}
