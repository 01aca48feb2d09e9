/*
 * Example mod (not part of calvavo): a combat plugin that, while a calvavo target-test run is
 * going (its report queue is in the engine's custom data), reports one extra damage event of its
 * own and clarifies one native event to the target test, once per run.
 */
package apiexample

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.features.targettest.TargetTestDamageReports

class ApiExampleCombatPlugin : BaseEveryFrameCombatPlugin() {
    private var reported: Any? = null

    override fun advance(amount: Float, events: List<InputEventAPI>) {
        val engine = Global.getCombatEngine() ?: return
        val queue = engine.customData[TargetTestDamageReports.KEY] ?: return
        if (queue === reported) return
        val ships = engine.ships.filter { it.isAlive }
        val source = ships.firstOrNull { it.allWeapons.isNotEmpty() } ?: return
        val target = ships.firstOrNull { it !== source } ?: return
        val weapon = source.allWeapons.first().id
        reported = queue
        val extra = TargetTestDamageReports.reportAdditional(
            engine, "apiexample:arc-burn:1", source, target, weapon, 25.0, 10.0, 0.0, 40.0,
        )
        val clarified = TargetTestDamageReports.clarify(engine, "apiexample:arc-burn:0", source, target, weapon)
        println("apiexample: TargetTestDamageReports.reportAdditional($weapon -> ${target.id}) = $extra, clarify = $clarified")
        ApiExamplePlugin.log?.event("target-test", null, null, "report", if (extra) "success" else "refused", null,
            mapOf("weapon" to weapon, "target" to target.id, "reported" to extra, "clarified" to clarified), null)
    }
}
