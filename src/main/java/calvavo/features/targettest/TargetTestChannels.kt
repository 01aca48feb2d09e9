/*
 * capture reads the four channel values of a TargetTestDamage into this record.
 */
package calvavo.features.targettest

/** Damage split by channel; EMP is kept out of the total damage. */
internal data class TargetTestChannels(
    val hull: Double,
    val armor: Double,
    val shield: Double,
    val emp: Double
) {
    /**
     * For example, hull 10, armor 5, shield 20 and emp 40 give a damage of 35.
     */
    val damage: Double get() = hull + armor + shield

    companion object {
        fun capture(value: TargetTestDamage) = TargetTestChannels(
            hull = value.hull,
            armor = value.armor,
            shield = value.shield,
            emp = value.emp
        )
    }
}
