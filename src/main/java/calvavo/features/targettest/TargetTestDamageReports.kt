/*
 * Accepts damage reports from combat code through static entry points and appends them to a Queue
 * stored under KEY in the engine's custom data. A report is dropped and false is returned when no
 * Queue is stored there, the queue is closed or full, or the event or weapon id is blank. Whoever
 * stores the Queue drains pending, reopens it with begin and stops intake with close.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import kotlin.jvm.JvmStatic

/**
 * Hands damage reports from combat callbacks to the target-test queue stored in the engine's custom data.
 */
object TargetTestDamageReports {
    const val KEY = "calvavo.target-test.damage-reports"

    /**
     * A null channels value marks a clarify report that carries no damage amounts.
     */
    internal data class Report(
        val id: String,
        val source: Any?,
        val target: CombatEntityAPI,
        val weapon: String,
        val channels: TargetTestChannels?,
    )

    internal class Queue {
        /**
         * A new Queue starts active, so it accepts reports as soon as it is stored, without a call
         * to begin.
         */
        var active = true
            private set
        val pending: MutableList<Report> = ArrayList()

        fun begin() {
            pending.clear()
            active = true
        }

        fun close() {
            active = false
            pending.clear()
        }
    }

    @JvmStatic
    fun reportAdditional(
        engine: CombatEngineAPI, eventId: String, source: Any?, target: CombatEntityAPI,
        weaponId: String, hull: Double, armor: Double, shield: Double, emp: Double,
    ): Boolean {
        return enqueue(engine, Report(eventId, source, target, weaponId, TargetTestChannels(
            hull = hull, armor = armor, shield = shield, emp = emp,
        )))
    }

    @JvmStatic
    fun clarify(
        engine: CombatEngineAPI, eventId: String, source: Any?,
        target: CombatEntityAPI, weaponId: String,
    ): Boolean = enqueue(engine, Report(eventId, source, target, weaponId, null))

    private fun enqueue(engine: CombatEngineAPI, report: Report): Boolean {
        // If a value of another type is stored under KEY, the cast yields null and the report is
        // dropped, just as when nothing is stored.
        val queue = engine.customData[KEY] as? Queue ?: return false
        // At most 1024 reports are kept pending, so the 1025th is rejected until the queue is
        // drained or reset.
        if (!queue.active || queue.pending.size >= 1024 ||
            report.id.isBlank() || report.weapon.isBlank()
        ) return false
        queue.pending += report
        return true
    }
}
