/*
 * A staged change, applied by commit and closeable as AutoCloseable.
 */
package calvavo.ui.controls

internal interface UiPreparedChange : AutoCloseable {
    fun commit()
}
