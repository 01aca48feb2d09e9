/*
 * Reads sustainedDps from theory values, as a Double selector function.
 */
package calvavo.features.targettest

internal object TheorySustainedDpsMetric : (TargetTestTheory.Values) -> Double? {
    override fun invoke(it: TargetTestTheory.Values): Double? = it.sustainedDps
}
