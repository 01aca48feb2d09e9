/*
 * Five constants classifying a weapon's flux: none, per shot, per burst, per second, or unknown.
 */
package calvavo.features.details

enum class WeaponFlux {
    ZERO_FLUX,
    PER_SHOT,
    PER_BURST,
    PER_SECOND,
    UNKNOWN
}
