/*
 * Singleton no-op callback: invoking it does nothing and returns Unit.
 */
package calvavo.ui.controls

private object MountedQueryViewCreateEditorEmptyFirst : () -> Unit {
    override fun invoke() {}
}
