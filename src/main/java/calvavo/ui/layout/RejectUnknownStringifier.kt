/*
 * Turns a key into its toString text; a null key becomes "null".
 */
package calvavo.ui.layout

internal object RejectUnknownStringifier : (Any?) -> String? {
    override fun invoke(key: Any?): String = key.toString()
}
