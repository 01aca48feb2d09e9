/*
 * Function object returning the Typography measure of a string in the "filter" style.
 */
package calvavo.ui.controls

import calvavo.ui.style.Typography

private data object MeasureFilterText : (String) -> Float {
    override fun invoke(text: String): Float = Typography.measure(text, "filter")
}
