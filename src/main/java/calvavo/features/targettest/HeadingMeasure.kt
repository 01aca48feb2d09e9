/*
 * Returns Typography's measurement of a string in the "heading" style.
 */
package calvavo.features.targettest

import calvavo.ui.style.Typography

internal object HeadingMeasure : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "heading")
}
