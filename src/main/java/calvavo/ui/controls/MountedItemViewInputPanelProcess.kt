/*
 * Function object that calls MountedItemView.inputPanelMember with the captured binding and
 * overlay holder and returns its Boolean result.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

private class MountedItemViewInputPanelProcess(
    private val binding: ItemCardBinding,
    private val preparedOverlay: Ref.ObjectRef<CustomPanelAPI?>,
) : () -> Boolean {
    override fun invoke(): Boolean = MountedItemView.inputPanelMember(binding, preparedOverlay)
}
