/*
 * Reports true only when the content accepts the panel, the source browser shows the MOD view, and
 * the panel is a direct child of the source host.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.game.ui.NativePanelTree
import calvavo.sources.HullModSourceView

internal class SourceRowsDirectChildCheck(
    private val sourceContents: HullModSourceContent,
    private val panel: CustomPanelAPI,
    private val state: HullModState,
    private val sourceHost: Ref.ObjectRef<CustomPanelAPI?>
) : () -> Boolean {
    /**
     * The chain short-circuits, so an unset host throws only after both earlier checks pass.
     */
    override fun invoke(): Boolean = sourceContents.canSubmit(panel) &&
        state.sourceBrowse.view == HullModSourceView.MOD &&
        NativePanelTree.isDirectChild(
            sourceHost.element
                ?: throw UninitializedPropertyAccessException("lateinit property sourceHost has not been initialized"),
            panel
        )
}
