/*
 * Reads the label of the button node now held in the shared ref at each call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiNode

internal class TreeFilterButtonLabel(
    private val current: Ref.ObjectRef<UiNode.Button>,
) : () -> String {
    override fun invoke() = current.element.label
}
