/*
 * Sorts how a weapon delivers damage: projectiles, continuous or burst beams, missiles, or
 * UNKNOWN.
 */
package calvavo.features.details

enum class WeaponDelivery {
    PROJECTILE,
    CONTINUOUS_BEAM,
    BURST_BEAM,
    MISSILE,
    UNKNOWN,
}
