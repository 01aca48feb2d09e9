/*
 * Measures text in the heading typography style, returning the Float from Typography.measure.
 */
package calvavo.features.targettest

import calvavo.ui.style.Typography

internal class TargetTestTargetBrowserHeadingMeasure : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "heading")
}
