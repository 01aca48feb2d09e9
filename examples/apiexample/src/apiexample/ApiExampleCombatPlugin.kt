/*
 * Example mod (not part of calvavo): a combat plugin that, while a calvavo target-test run is
 * going (its report queue is in the engine's custom data), reports one extra damage event of its
 * own and clarifies one native hit to the target test, once per run. It keeps its own damage
 * counter on the enemy ships from their first frame on; its accounting rule points the test at it
 * and gives the counter's starting value (0), the baseline of a run whose ships fire from their
 * first frame.
 */
package apiexample

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.BeamAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.features.targettest.TargetTestDamageReports

class ApiExampleCombatPlugin : BaseEveryFrameCombatPlugin() {
    private var seen: Any? = null
    private var reported: Any? = null
    private var frames = 0

    override fun advance(amount: Float, events: List<InputEventAPI>) {
        val engine = Global.getCombatEngine() ?: return
        val ships = engine.ships.filter { it.isAlive }
        ships.filter { it.owner == 1 }.forEach { counter(it).putIfAbsent("total", 0.0) }
        val queue = engine.customData[TargetTestDamageReports.KEY] ?: return
        val source = ships.firstOrNull { it.owner == 0 && it.allWeapons.isNotEmpty() } ?: return
        val target = ships.firstOrNull { it.owner == 1 } ?: return
        // Each run: the first native hit on the target is clarified; the extra report comes a
        // second later.
        if (queue !== seen) {
            seen = queue
            frames = 0
            target.addListener(Clarifier())
        }
        if (queue === reported || ++frames < 60) return
        reported = queue
        val weapon = source.allWeapons.first().id
        val extra = TargetTestDamageReports.reportAdditional(
            engine, "apiexample:arc-burn:1", source, target, weapon, 25.0, 10.0, 0.0, 40.0,
        )
        counter(target)["total"] = ((counter(target)["total"] as? Number)?.toDouble() ?: 0.0) + 35.0
        println("apiexample: TargetTestDamageReports.reportAdditional($weapon -> ${target.id}) = $extra")
        ApiExamplePlugin.log?.event("target-test", null, null, "report", if (extra) "success" else "refused", null,
            mapOf("weapon" to weapon, "target" to target.id, "reported" to extra), null)
    }

    /** Tells the target test which weapon made the first native hit on the ship it listens to. */
    private class Clarifier : DamageListener {
        private var done = false

        override fun reportDamageApplied(source: Any?, target: CombatEntityAPI, result: ApplyDamageResultAPI) {
            val weapon = (source as? DamagingProjectileAPI)?.weapon?.id ?: (source as? BeamAPI)?.weapon?.id ?: return
            if (done) return
            done = true
            val clarified = TargetTestDamageReports.clarify(Global.getCombatEngine(), "apiexample:arc-burn:0", source, target, weapon)
            println("apiexample: TargetTestDamageReports.clarify($weapon hit) = $clarified")
            ApiExamplePlugin.log?.event("target-test", null, null, "clarify", if (clarified) "success" else "refused", null,
                mapOf("weapon" to weapon, "clarified" to clarified), null)
        }
    }

    /** The mod's own counter on a ship, which its accounting rule points the target test at. */
    @Suppress("UNCHECKED_CAST")
    private fun counter(ship: ShipAPI): MutableMap<String, Any> =
        ship.customData.getOrPut("apiexample.arcBurn") { HashMap<String, Any>() } as MutableMap<String, Any>
}
