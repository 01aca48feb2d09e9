/*
 * Binds a hull-detail content slot to the inspector Plugin when that slot is prepared. The
 * "hull-detail-body" key records the surface as bodyHost along with its input-acceptance check;
 * any other key records it as closeHost. Each branch registers a named deferred cleanup that
 * releases the body or cancels the surface's inputs. The returned lease only reports the budget
 * height and does nothing on reactivate, deactivate or close.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.features.details.HullDetailInspector.Plugin
import calvavo.game.ui.NativePanelTree

internal class HullDetailExternalContent(
    private val key: String,
    private val plugin: Plugin,
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        if (this.key == "hull-detail-body") {
            plugin.bodyHost = context.surface
            // A bound reference, so each later check asks the context's acceptsInput afresh.
            plugin.bodyQualified = context::acceptsInput
            context.deferCleanup(
                "body",
                AutoCloseable {
                    plugin.releaseBody(context.surface)
                },
            )
        } else {
            plugin.closeHost = context.surface
            context.deferCleanup(
                "close-input",
                AutoCloseable {
                    NativePanelTree.cancelInputs(context.surface as UIComponentAPI)
                },
            )
        }
        val contentHeight = context.budget.height
        return object : UiContentLease {
            override val contentHeight: Float = contentHeight

            override fun reactivate() = Unit

            override fun deactivate() = Unit

            override fun close() = Unit
        }
    }
}
