/*
 * Wraps a builder as external content and passes it the surface and references to the context's
 * input and activity checks, which it can query later. The lease the builder makes is returned as
 * is.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent

internal class PickerPageAssemblyQualifiedPort(
    private val build: (CustomPanelAPI, () -> Boolean, () -> Boolean) -> UiContentLease
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease = build(
        context.surface,
        context::acceptsInput,
        context::isContentActive
    )
}
