/*
 * Cancels the native inputs under the returned root panel when there is one, then throws if the
 * sidebar surface is still marked as preparing.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import calvavo.game.ui.NativePanelTree

internal class HullModSidebarCancelPreparing(
    private val returnedRoot: ObjectRef<CustomPanelAPI?>,
    private val preparingSurface: BooleanRef
) : () -> Unit {
    override fun invoke() {
        returnedRoot.element?.let { NativePanelTree.cancelInputs(it) }
        if (preparingSurface.element) error("hullmod_sidebar_preparing")
    }
}
