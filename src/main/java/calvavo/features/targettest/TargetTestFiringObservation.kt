/*
 * Gathers statistics about firing during a test. It tracks time spent firing, under autofire and
 * with an AI target, the cooldown range and how often it rises, distinct projectile objects,
 * damage callback kinds and read failures. Each sample call adds one frame of time, and callers
 * report projectiles, callbacks and failures as they happen. fields exports the totals as a named
 * map.
 */
package calvavo.features.targettest

import java.util.IdentityHashMap

internal class TargetTestFiringObservation {
    private var samples = 0
    private var firingSeconds = 0.0
    private var autofireSeconds = 0.0
    private var aiTargetSeconds = 0.0
    private var cooldownMinimum: Float? = null
    private var cooldownMaximum: Float? = null
    private var previousCooldown: Float? = null
    private var cooldownRises = 0
    /**
     * Keyed by object identity, so each projectile object counts once whatever its equals says.
     */
    private val projectiles = IdentityHashMap<Any, Boolean>()
    private var projectileLimitReached = false
    private var readFailures = 0
    /**
     * Keeps insertion order, so exported kinds appear in the order they were first seen.
     */
    private val callbacks = linkedMapOf<String, Int>()

    fun sample(amount: Float, firing: Boolean, cooldown: Float, autofire: Boolean, aiTarget: Boolean) {
        // Frames of zero, negative or non-finite length are ignored entirely, so samples counts
        // only real frames.
        if (!amount.isFinite() || amount <= 0f) return
        samples += 1
        if (firing) firingSeconds += amount
        if (autofire) autofireSeconds += amount
        if (aiTarget) aiTargetSeconds += amount
        // An invalid cooldown still counts the frame's time but leaves the cooldown statistics and
        // the previous cooldown unchanged.
        if (!cooldown.isFinite() || cooldown < 0f) return
        cooldownMinimum = minOf(cooldownMinimum ?: cooldown, cooldown)
        cooldownMaximum = maxOf(cooldownMaximum ?: cooldown, cooldown)
        val previous = previousCooldown
        // Counts a rise of more than 0.0001 over the last valid cooldown. For example, 0.2 then
        // 0.5 counts one rise, while 0.5 then 0.2 counts none.
        if (previous != null && cooldown > previous + 0.0001f) cooldownRises += 1
        previousCooldown = cooldown
    }

    fun projectile(entity: Any) {
        if (entity in projectiles) return
        // After 4096 distinct objects, new ones are only flagged and not stored, so the observed
        // count stops at 4096.
        if (projectiles.size < 4096) projectiles[entity] = true else projectileLimitReached = true
    }

    fun damageCallback(kind: String) {
        callbacks[kind] = (callbacks[kind] ?: 0) + 1
    }

    fun readFailed() {
        readFailures += 1
    }

    /**
     * Builds a new map on each call, and the callback counts are copied so later callbacks do not
     * change an exported map. shotCountAvailable is always false.
     */
    fun fields(): Map<String, Any?> = mapOf(
        "samplingPhase" to "FIRING",
        "samplePoint" to "after_driver_commands",
        "samples" to samples,
        "isFiringSeconds" to firingSeconds,
        "autofireSeconds" to autofireSeconds,
        "aiTargetSeconds" to aiTargetSeconds,
        "cooldownMinimum" to cooldownMinimum,
        "cooldownMaximum" to cooldownMaximum,
        "cooldownRises" to cooldownRises,
        "projectileEntitiesObserved" to projectiles.size,
        "projectileLimit" to 4096,
        "projectileLimitReached" to projectileLimitReached,
        "damageCallbackKinds" to callbacks.toMap(),
        "readFailures" to readFailures,
        "shotCountAvailable" to false,
    )
}
