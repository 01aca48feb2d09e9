/*
 * Drives a deployed ship back and forth along the x axis between (800, 0) and (-800, 0) by giving
 * it a RECON assignment on a fresh waypoint each time. Construction turns on prevent-full-retreat
 * and issues the first order. advance must then run every frame: it flips the destination on
 * arrival, reorders once the assignment has been missing for a second, and reports entering or
 * leaving the route band through observe. close releases the assignment, restores the earlier
 * retreat flag, and makes advance a no-op afterwards.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatAssignmentType
import com.fs.starfarer.api.combat.CombatFleetManagerAPI
import com.fs.starfarer.api.combat.ShipAPI
import org.lwjgl.util.vector.Vector2f
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Keeps a moving target travelling back and forth between two waypoints using a native RECON assignment. */
internal class TargetTestWaypointRoute(private val ship: ShipAPI, private val fleet: CombatFleetManagerAPI, private val observe: (String, Map<String, Any?>) -> Unit) {
    private val tasks = fleet.getTaskManager(false)
    private val member = fleet.getDeployedFleetMember(ship) ?: error("moving_target_deployed_member_missing")
    /**
     * Captured before init changes it, so that close and a failed construction can put it back.
     */
    private val preventRetreat = tasks.isPreventFullRetreat
    private var assignment: CombatFleetManagerAPI.AssignmentInfo? = null
    private var destination = Vector2f(800f, 0f)
    private var retrySeconds = 0f
    private var closed = false
    /**
     * Null means the first advance always reports the state.
     */
    private var outsideRoute: Boolean? = null
    /**
     * If the first order fails, the partial setup is undone before rethrowing.
     */
    init { try { tasks.setPreventFullRetreat(true); order("start") } catch (error: Throwable) { runCatching { releaseAssignment() }; runCatching { tasks.setPreventFullRetreat(preventRetreat) }; throw error } }
    fun advance(amount: Float) {
        if (closed || !ship.isAlive || ship.isHulk) return
        // Keep native AI geometry unchanged; record entry into and return from its off-route state.
        val margin = maxOf(300f, ship.collisionRadius * 2f)
        // With collisionRadius 100, margin is 300, so the ship is outside when |y| > 300 or |x| >
        // 1100.
        val outside = abs(ship.location.y) > margin || abs(ship.location.x) > 800f + margin
        if (outsideRoute != outside) {
            outsideRoute = outside
            val ai = ship.shipAI
            observe("moving-target-route-state", mapOf("target" to ship.id, "outsideRoute" to outside, "x" to ship.location.x, "y" to ship.location.y, "margin" to margin, "destinationX" to destination.x, "destinationY" to destination.y, "assignmentActive" to matches(tasks.getAssignmentFor(ship)), "backingOffAllowed" to ai?.config?.backingOffWhileNotVentingAllowed, "geometryOwner" to "native-ai"))
        }
        // Clamped to 80..400, so a radius of 50 gives 80.
        val arrival = min(max(80f, ship.collisionRadius), 400f)
        // Mirrors x, so (800, 0) becomes (-800, 0); the return skips the loss check because a new
        // order was just given.
        if (Vector2f.sub(ship.location, destination, null).lengthSquared() <= arrival * arrival) { destination = Vector2f(-destination.x, destination.y); order("arrival"); return }
        if (!matches(tasks.getAssignmentFor(ship))) {
            retrySeconds += amount
            // Frame times add up until at least one second without a match; order resets the
            // counter.
            if (retrySeconds >= 1f) order("assignment-lost")
        } else retrySeconds = 0f
    }
    private fun matches(info: CombatFleetManagerAPI.AssignmentInfo?): Boolean {
        val owned = assignment ?: return false
        // Matches on type and target rather than identity, so an assignment read back from the
        // task manager counts as owned.
        return info != null && info.type == owned.type && info.target == owned.target
    }
    private fun releaseAssignment() {
        // Removes only the assignment this route matches.
        tasks.allAssignments.firstOrNull { matches(it) }?.let(tasks::removeAssignment)
        assignment = null
        tasks.clearEmptyWaypoints()
    }
    private fun order(reason: String) {
        releaseAssignment()
        val waypoint = tasks.createWaypoint2(Vector2f(destination), false)
        assignment = tasks.createAssignment(CombatAssignmentType.RECON, waypoint, false)
        tasks.giveAssignment(member, checkNotNull(assignment), false)
        ship.shipAI?.forceCircumstanceEvaluation()
        retrySeconds = 0f; observe("moving-target-waypoint", mapOf("reason" to reason, "target" to ship.id, "destinationX" to destination.x, "destinationY" to destination.y, "assignment" to "RECON", "geometryOwner" to "native-ai"))
    }
    /**
     * The retreat flag is restored even if the release throws.
     */
    fun close() { if (closed) return; try { releaseAssignment() } finally { tasks.setPreventFullRetreat(preventRetreat) }; closed = true }
}
