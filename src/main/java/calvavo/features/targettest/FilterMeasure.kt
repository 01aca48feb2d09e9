/*
 * Returns Typography's measurement of a string in the "filter" style.
 */
package calvavo.features.targettest

import calvavo.ui.style.Typography

internal object FilterMeasure : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "filter")
}
