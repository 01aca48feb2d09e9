/*
 * Closes a mounted page, then clears the session's page only if it still refers to this mount, so
 * a newer page is kept.
 */
package calvavo.features.picker

internal class PickerPageAssemblyUnmountAction(
    private val mounted: PickerPageAssembly.Mounted,
    private val parentSession: PickerIntegration.Session
) : () -> Unit {
    override fun invoke() {
        mounted.close()
        if (parentSession.page === mounted) parentSession.page = null
    }
}
