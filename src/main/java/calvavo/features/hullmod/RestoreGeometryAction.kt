/*
 * Action that calls restore on the captured HullModAttachmentRecovery.
 */
package calvavo.features.hullmod

internal class RestoreGeometryAction(
    private val geometry: HullModAttachmentRecovery
) : () -> Unit {
    override fun invoke() {
        geometry.restore()
    }
}
