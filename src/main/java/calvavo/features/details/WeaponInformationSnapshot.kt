/*
 * Immutable record pairing a weapon id with its optional reference, mechanisms and upgrade result.
 */
package calvavo.features.details

data class WeaponInformationSnapshot(
    val weaponId: String,
    val referenceId: String?,
    val referenceName: String,
    val mechanisms: Set<String>,
    val upgrade: WeaponUpgradeRules.Result
)
