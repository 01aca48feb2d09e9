/*
 * Lists four ammunition kinds: unlimited, finite, regenerating and an explicit INVALID case.
 */
package calvavo.features.details

enum class WeaponAmmo {
    UNLIMITED,
    FINITE,
    REGENERATING,
    INVALID,
}
