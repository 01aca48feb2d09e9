/*
 * Example mod (not part of calvavo): a combat plugin that, while a calvavo target-test run is
 * going (its report queue is in the engine's custom data), reports one extra damage event of its
 * own and clarifies one native event to the target test, once per run, and counts that damage in
 * its own counter on the target, which its accounting rule names.
 */
package apiexample

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.features.targettest.TargetTestDamageReports

class ApiExampleCombatPlugin : BaseEveryFrameCombatPlugin() {
    private var seen: Any? = null
    private var reported: Any? = null
    private var frames = 0

    override fun advance(amount: Float, events: List<InputEventAPI>) {
        val engine = Global.getCombatEngine() ?: return
        val queue = engine.customData[TargetTestDamageReports.KEY] ?: return
        val ships = engine.ships.filter { it.isAlive }
        val source = ships.firstOrNull { it.owner == 0 && it.allWeapons.isNotEmpty() } ?: return
        val target = ships.firstOrNull { it.owner == 1 } ?: return
        // The counter starts at zero when the run starts; the report comes half a second later.
        if (queue !== seen) {
            seen = queue
            frames = 0
            counter(target)["total"] = 0.0
        }
        if (queue === reported || ++frames < 30) return
        reported = queue
        val weapon = source.allWeapons.first().id
        val extra = TargetTestDamageReports.reportAdditional(
            engine, "apiexample:arc-burn:1", source, target, weapon, 25.0, 10.0, 0.0, 40.0,
        )
        counter(target)["total"] = ((counter(target)["total"] as? Number)?.toDouble() ?: 0.0) + 35.0
        val clarified = TargetTestDamageReports.clarify(engine, "apiexample:arc-burn:0", source, target, weapon)
        println("apiexample: TargetTestDamageReports.reportAdditional($weapon -> ${target.id}) = $extra, clarify = $clarified")
        ApiExamplePlugin.log?.event("target-test", null, null, "report", if (extra) "success" else "refused", null,
            mapOf("weapon" to weapon, "target" to target.id, "reported" to extra, "clarified" to clarified), null)
    }

    /** The mod's own counter on the target, which its accounting rule points the target test at. */
    @Suppress("UNCHECKED_CAST")
    private fun counter(target: ShipAPI): MutableMap<String, Any> =
        target.customData.getOrPut("apiexample.arcBurn") { HashMap<String, Any>() } as MutableMap<String, Any>
}
