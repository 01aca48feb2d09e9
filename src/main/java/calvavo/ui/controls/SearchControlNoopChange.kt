/*
 * A prepared change whose commit and close both do nothing.
 */
package calvavo.ui.controls

internal class SearchControlNoopChange : UiPreparedChange {
    override fun commit() = Unit
    override fun close() = Unit
}
