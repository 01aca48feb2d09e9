/*
 * Measures text in the filter typography style, returning the Float from Typography.measure.
 */
package calvavo.features.targettest

import calvavo.ui.style.Typography

internal class TargetTestTargetBrowserFilterMeasure : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "filter")
}
