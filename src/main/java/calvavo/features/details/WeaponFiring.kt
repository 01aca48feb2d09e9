/*
 * Tells single shots apart from bursts, and ordinary bursts from interruptible ones.
 */
package calvavo.features.details

enum class WeaponFiring {
    SINGLE,
    BURST,
    INTERRUPTIBLE_BURST,
}
