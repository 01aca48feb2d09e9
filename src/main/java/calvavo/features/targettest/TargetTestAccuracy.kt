/*
 * Measures how often one weapon on one ship connects with its target. Each advance call registers
 * as a miss every projectile or missile in the engine that this weapon fired, and hit marks the
 * matching projectile as a hit. Beam contact is a per-frame flag that hit sets and the next
 * advance turns into seconds of contact, so hit must run before advance in the same frame. result
 * turns the counts into percentages.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BeamAPI
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import java.util.IdentityHashMap

internal class TargetTestAccuracy(
    private val shooter: ShipAPI,
    private val weapon: WeaponAPI,
) {
    /**
     * Keyed by object identity, so each projectile instance counts once; the value is true once it
     * has hit.
     */
    private val entities = IdentityHashMap<DamagingProjectileAPI, Boolean>()
    private var beamContact = false
    private var contactSeconds = 0f
    private var beamFiringSeconds = 0f

    fun hit(source: Any?) {
        val projectile = source as? DamagingProjectileAPI
        // A projectile can be entered here before advance has seen it, and it then still counts as
        // observed.
        if (projectile?.source === shooter && projectile.weapon === weapon) {
            entities[projectile] = true
        }
        val beam = source as? BeamAPI
        if (beam?.source === shooter && beam.weapon === weapon) beamContact = true
    }

    fun advance(engine: CombatEngineAPI, amount: Float, firing: Boolean) {
        (engine.projectiles + engine.missiles).forEach { source ->
            val entity = source as DamagingProjectileAPI
            // The membership check keeps an earlier true mark from being reset to false on later
            // frames.
            if (entity.source === shooter && entity.weapon === weapon && entity !in entities) {
                entities[entity] = false
            }
        }
        if (firing && weapon.isBeam && weapon.isFiring) beamFiringSeconds += amount
        if (firing && beamContact) contactSeconds += amount
        // Contact must be reported again every frame, or no further seconds accrue.
        beamContact = false
    }

    fun result(): Result = Result(
        observed = entities.size,
        hit = entities.count { (_, hit) -> hit },
        contactSeconds = contactSeconds,
        beamFiringSeconds = beamFiringSeconds,
    )

    data class Result(
        val observed: Int,
        val hit: Int,
        val contactSeconds: Float,
        val beamFiringSeconds: Float,
    ) {
        fun fields(): Map<String, Any?> = mapOf(
            "observed" to observed,
            "hit" to hit,
            "contactSeconds" to contactSeconds,
            "beamFiringSeconds" to beamFiringSeconds,
            "projectilePercent" to projectilePercent,
            "beamPercent" to beamPercent,
        )

        val projectilePercent: Double? get() = if (observed > 0) 100.0 * hit / observed else null
        // Contact time accrues whenever firing is true, even when weapon.isFiring is false, so it
        // can exceed beam firing time; for example, 1.5 s of contact over 1.2 s of firing gives
        // 125, which is clamped to 100.
        val beamPercent: Double? get() = if (beamFiringSeconds > 0f) {
            (100.0 * contactSeconds / beamFiringSeconds).coerceIn(0.0, 100.0)
        } else null
    }
}
