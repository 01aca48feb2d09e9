/*
 * A shared enabled check that always reports false, which keeps a button disabled.
 */
package calvavo.ui.controls

internal object AlwaysDisabled : () -> Boolean {
    override fun invoke() = false
}
