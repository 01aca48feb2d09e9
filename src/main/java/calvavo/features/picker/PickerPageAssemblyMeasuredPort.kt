/*
 * Prepares a port's content through UiPerformance.measurePickerPort and tags the measurement with
 * the assembly's dialog, a category and the port key. The actual build is deferred to
 * PickerPageAssemblyBuildLease.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.diagnostics.ui.UiPerformance

internal class PickerPageAssemblyMeasuredPort(
    private val assembly: PickerPageAssembly,
    private val parentSession: PickerIntegration.Session,
    private val port: PickerPageAssembly.Port,
    private val context: UiContentPreparation
) : () -> UiContentLease {
    override fun invoke(): UiContentLease = UiPerformance.measurePickerPort(
        assembly.dialog,
        if (parentSession.fighter) "wing" else "weapon",
        port.key,
        PickerPageAssemblyBuildLease(port, context)
    )
}
