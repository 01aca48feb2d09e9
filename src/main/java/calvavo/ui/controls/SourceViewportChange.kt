/*
 * Runs a callback right after the wrapped change commits; closing only closes the wrapped change.
 */
package calvavo.ui.controls

internal class SourceViewportChange(
    private val change: UiPreparedChange,
    private val committed: () -> Unit
) : UiPreparedChange {
    override fun commit() {
        change.commit()
        committed()
    }

    override fun close() {
        change.close()
    }
}
