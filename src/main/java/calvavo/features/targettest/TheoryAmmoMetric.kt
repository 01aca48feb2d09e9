/*
 * Reads ammo from theory values, as a Double selector function.
 */
package calvavo.features.targettest

internal object TheoryAmmoMetric : (TargetTestTheory.Values) -> Double? {
    override fun invoke(it: TargetTestTheory.Values): Double? = it.ammo
}
