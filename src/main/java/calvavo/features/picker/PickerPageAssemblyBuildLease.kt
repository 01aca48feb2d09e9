/*
 * Deferred call that prepares the port's build content with the captured context, so the build can
 * run inside a measurement wrapper.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation

internal class PickerPageAssemblyBuildLease(
    private val port: PickerPageAssembly.Port,
    private val context: UiContentPreparation
) : () -> UiContentLease {
    override fun invoke(): UiContentLease = port.build.prepare(context)
}
