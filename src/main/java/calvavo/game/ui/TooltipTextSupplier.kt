/*
 * Supplier that returns the same text given at construction on every call.
 */
package calvavo.game.ui

private class TooltipTextSupplier(
    private val text: String,
) : () -> String {
    override fun invoke(): String {
        return text
    }
}
