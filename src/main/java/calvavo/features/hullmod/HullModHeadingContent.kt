/*
 * Supplies the hull-mod type heading as external content: prepare draws a heading into a new
 * element on the given surface and returns a lease that later commits the color style read during
 * that preparation.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.configuration.RefitSettings
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.style.UiColorStyle

internal class HullModHeadingContent(
    private val fixedWidth: Float,
    private val committedHeadingStyle: Ref.ObjectRef<UiColorStyle>,
) : UiExternalContent {

    override fun prepare(context: UiContentPreparation): UiContentLease {
        // Read at prepare time, so a settings change after preparation does not alter what the
        // lease commits.
        val preparedStyle = RefitSettings.colorStyle
        // Element is fixedWidth wide and as tall as the budget; root must be non-null.
        context.surface.createUIElement(
            fixedWidth,
            context.budget.height,
            false
        ).also { root ->
            NativeControls.heading(root!!, I18n.text("hullmods.type"))
            // Anchored at the surface's top-left corner.
            context.surface.addUIElement(root).inTL(0f, 0f)
        }
        return HullModHeadingContentLease(
            context, committedHeadingStyle, preparedStyle
        )
    }
}
