/*
 * Turns raw weapon traits into display semantics and builds the missile detail section. classify
 * derives delivery first, then firing mode and ammo kind, and picks the flux unit from delivery
 * and firing, so that order must hold. missileSection reads each missile stat through a guard and
 * turns it into a labelled row using the caller's row factory.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.MissileSpecAPI
import kotlin.math.abs
import calvavo.search.WeaponAmmunition

object WeaponDetailExtractor {
    /**
     * Builds the classification from flags and nullable stats only; it reads nothing from
     * projectile except whether it is a missile spec.
     */
    private fun classify(
        projectile: Any?,
        beam: Boolean,
        burstBeam: Boolean,
        burstSize: Int?,
        interruptible: Boolean,
        usesAmmo: Boolean?,
        maxAmmo: Int?,
        ammoRate: Float?,
        fluxSecond: Float?
    ): WeaponSemantics {
        // Burst beam is tested before beam, so a weapon with both flags is a burst beam; a missile
        // spec is tested before the generic non-null case.
        val delivery = when {
            burstBeam -> WeaponDelivery.BURST_BEAM
            beam -> WeaponDelivery.CONTINUOUS_BEAM
            projectile is MissileSpecAPI -> WeaponDelivery.MISSILE
            projectile != null -> WeaponDelivery.PROJECTILE
            else -> WeaponDelivery.UNKNOWN
        }
        // A null or 1 burst size is single fire unless it is a burst beam; for example, burstSize
        // 3 with interruptible false gives BURST.
        val firing = when {
            (burstSize ?: 0) <= 1 && !burstBeam -> WeaponFiring.SINGLE
            interruptible -> WeaponFiring.INTERRUPTIBLE_BURST
            else -> WeaponFiring.BURST
        }
        val ammunition = WeaponAmmunition.classify(usesAmmo, maxAmmo, ammoRate)
        val ammo = when (ammunition) {
            WeaponAmmunition.UNLIMITED -> WeaponAmmo.UNLIMITED
            WeaponAmmunition.FINITE -> WeaponAmmo.FINITE
            WeaponAmmunition.REGENERATING -> WeaponAmmo.REGENERATING
            // Ammo that cannot be classified shows as INVALID rather than unknown.
            WeaponAmmunition.UNKNOWN -> WeaponAmmo.INVALID
        }
        // Zero is tested before delivery, so a zero-flux beam is ZERO_FLUX; fluxSecond 5 with
        // burstSize 1 on a projectile gives PER_SHOT, and burstSize 4 gives PER_BURST.
        val flux = when {
            fluxSecond == null -> WeaponFlux.UNKNOWN
            fluxSecond == 0f -> WeaponFlux.ZERO_FLUX
            delivery == WeaponDelivery.CONTINUOUS_BEAM -> WeaponFlux.PER_SECOND
            delivery != WeaponDelivery.BURST_BEAM && firing == WeaponFiring.SINGLE -> WeaponFlux.PER_SHOT
            else -> WeaponFlux.PER_BURST
        }
        return WeaponSemantics(delivery, firing, ammo, flux)
    }

    private fun missileSection(
        spec: MissileSpecAPI,
        row: (String, Any?, DetailQuality, String?) -> WeaponDetailRow
    ): WeaponDetailSection {
        // Reads a value defensively; failures, non-finite and negative values become null.
        fun safeFloat(read: () -> Float?): Float? =
            runCatching { read() }.getOrNull()?.takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f }

        // Every read still yields a row even when its value is null; the explosion row is added
        // last, and only when explosionSpec reads without error and is non-null.
        return WeaponDetailSection(
            titleKey = "details.missile",
            rows = buildList {
                add(row("details.missileImpact", safeFloat { spec.impactStrength }, DetailQuality.EXACT, null))
                add(row("details.missileLaunchSpeed", safeFloat { spec.launchSpeed }, DetailQuality.EXACT, null))
                add(row("details.missileArming", safeFloat { spec.armingTime }, DetailQuality.EXACT, null))
                add(row("details.missileFlight", safeFloat { spec.maxFlightTime }, DetailQuality.EXACT, null))
                // Each ?. step yields null when a spec part is absent, and safeFloat passes that
                // null through.
                add(row("details.missileHealth", safeFloat { spec.hullSpec?.hitpoints }, DetailQuality.EXACT, null))
                add(row("details.missileSpeed", safeFloat { spec.hullSpec?.engineSpec?.maxSpeed }, DetailQuality.EXACT, null))
                add(row("details.missileAcceleration", safeFloat { spec.hullSpec?.engineSpec?.acceleration }, DetailQuality.EXACT, null))
                add(row("details.missileDeceleration", safeFloat { spec.hullSpec?.engineSpec?.deceleration }, DetailQuality.EXACT, null))
                add(row("details.missileTurnRate", safeFloat { spec.hullSpec?.engineSpec?.maxTurnRate }, DetailQuality.EXACT, null))
                add(row("details.missileTurnAcceleration", safeFloat { spec.hullSpec?.engineSpec?.turnAcceleration }, DetailQuality.EXACT, null))
            } + runCatching { spec.explosionSpec }.getOrNull()?.let { explosion ->
                listOf(row("details.missileExplosion", safeFloat { explosion.radius }, DetailQuality.EXACT, null))
            }.orEmpty()
        )
    }
}
