/*
 * Adapts a button description into a render function that places one native button in the given
 * host cell, forwarding every field unchanged.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import java.awt.Color
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.geometry.LayoutRect

internal class TargetTestButtonContent(
    private val id: String,
    private val text: String,
    private val command: Any,
    private val enabled: Boolean,
    private val available: () -> Boolean,
    private val help: String?,
    private val color: Color,
    private val selected: () -> Boolean,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
    private val dialog: TargetTestRefitDialog,
) : (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit {
    override fun invoke(
        host: CustomPanelAPI,
        cell: LayoutRect,
        preparation: UiContentPreparation,
    ) {
        // available and selected are forwarded as functions rather than current answers, so later
        // calls see live state; help and color may be null.
        dialog.buildContentNativeButton(
        root.element,
        dialog,
            id,
            text,
            command,
            enabled,
            host,
            cell,
            available,
            help,
            { _, _ -> },
            color = color,
            selected = selected,
        )
    }
}
