/*
 * Function object returning the Typography measure of a string in the "heading" style.
 */
package calvavo.ui.controls

import calvavo.ui.style.Typography

private data object MeasureHeadingText : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "heading")
}
