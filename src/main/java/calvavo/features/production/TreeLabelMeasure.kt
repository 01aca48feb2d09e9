/*
 * Measures a string in the tree text style; the result may be null.
 */
package calvavo.features.production

import calvavo.ui.style.Typography

private object TreeLabelMeasure : (String) -> Float? {
    override fun invoke(value: String): Float? = Typography.measure(value, "tree")
}
