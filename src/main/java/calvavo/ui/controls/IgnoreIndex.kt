/*
 * Index callback that discards whatever index it receives and does nothing.
 */
package calvavo.ui.controls

private data object IgnoreIndex : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
