/*
 * Bundles a weapon's delivery, firing, ammo and flux descriptors into one value.
 */
package calvavo.features.details

data class WeaponSemantics(
    val delivery: WeaponDelivery,
    val firing: WeaponFiring,
    val ammo: WeaponAmmo,
    val flux: WeaponFlux,
)
