/*
 * Reads flux from theory values, as a Double selector function.
 */
package calvavo.features.targettest

internal object TheoryFieldFlux : (TargetTestTheory.Values) -> Double? {
    override fun invoke(it: TargetTestTheory.Values): Double? = it.flux
}
