/*
 * Singleton no-op callback, a separate object from the other empty one.
 */
package calvavo.ui.controls

private object MountedQueryViewCreateEditorEmptySecond : () -> Unit {
    override fun invoke() {}
}
