/*
 * Retained content whose first preparation goes through PickerPageAssembly.preparePort with the
 * assembly, session and port. Update gating, update preparation and measurement all go to the
 * wrapped binding instead.
 */
package calvavo.features.picker

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiRetainedContent

class PickerPageAssemblyBindingsContent internal constructor(
    binding: UiExternalContent,
    private val assembly: PickerPageAssembly,
    private val parentSession: PickerIntegration.Session,
    private val port: PickerPageAssembly.Port
) : UiRetainedContent {
    /**
     * The binding must also be retained content, or this cast throws ClassCastException during
     * construction.
     */
    private val delegate = binding as UiRetainedContent

    /**
     * The delegate's prepare is not used, so the lease comes from preparePort, and later update
     * calls pass that lease back to the delegate.
     */
    override fun prepare(context: UiContentPreparation): UiContentLease =
        PickerPageAssembly.preparePort(
            assembly,
            parentSession,
            port,
            context
        )

    override fun allowsUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget
    ): Boolean = delegate.allowsUpdate(lease, revision, budget)

    override fun prepareUpdate(
        lease: UiContentLease,
        revision: Long,
        budget: UiBudget
    ): UiPreparedChange = delegate.prepareUpdate(lease, revision, budget)

    override fun measure(width: Float, contentRevision: Long): Float =
        delegate.measure(width, contentRevision)
}
