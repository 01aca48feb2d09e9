/*
 * Reads the tooltip of the button node now held in the shared ref, so node updates show through.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiNode

internal class TreeFilterButtonTooltip(
    private val current: Ref.ObjectRef<UiNode.Button>,
) : () -> String {
    override fun invoke() = current.element.tooltip
}
