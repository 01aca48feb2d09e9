/*
 * The three Ref holders are shared with other code and read only when the teardown runs, so it
 * sees whatever values were stored after construction.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.game.ui.NativePanelTree

/** Unmounts the returned root from its prepared host, then fails if the surface is still being prepared. */
internal class PreparedSurfaceTeardown(
    private val returnedRoot: Ref.ObjectRef<CustomPanelAPI?>,
    private val preparingSurface: Ref.BooleanRef,
    private val preparedHost: Ref.ObjectRef<UIPanelAPI?>,
) : () -> Unit {
    override fun invoke() {
        val root = returnedRoot.element
        val host = preparedHost.element
        // Unmounting is skipped if either reference is still null, but the preparing check below
        // still runs, so an unmount always happens before the error is raised.
        if (root != null && host != null) NativePanelTree.unmount(host, root)
        if (preparingSurface.element) error("hullmod_sidebar_preparing")
    }
}
