/*
 * Function object that throws IllegalStateException once the given MountedQueryView is closed, and
 * otherwise does nothing.
 */
package calvavo.ui.controls

private class MountedQueryViewCreateEditorCheck(
    private val view: MountedQueryView,
) : () -> Unit {
    override fun invoke() {
        check(!view.closed) { "query_preparation_retired" }
    }
}
