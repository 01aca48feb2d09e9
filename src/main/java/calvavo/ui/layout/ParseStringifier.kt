/*
 * Turns any value into its toString text; null becomes the string "null".
 */
package calvavo.ui.layout

internal object ParseStringifier : (Any?) -> String? {
    override fun invoke(value: Any?): String = value.toString()
}
