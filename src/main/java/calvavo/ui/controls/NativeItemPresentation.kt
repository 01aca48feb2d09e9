/*
 * Builds catalog item cards for a presentation host in two phases: measure sizes a card from a
 * screen-responsive row height and the shared font metrics, and prepare renders that measured plan
 * into a FilterRow on the context's surface. The Measure carries the layout plan from measure into
 * prepare, so prepare only accepts measures made by this class. Prepare registers the row for
 * deferred cleanup with the context and returns a Content lease. The lease mirrors each presented
 * visual state onto the rendered buttons and passes lifecycle calls straight to the row.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemPresentation
import calvavo.api.ui.ItemPresentationLease
import calvavo.api.ui.ItemPresentationMeasure
import calvavo.api.ui.ItemVisualState
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ItemCardLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

internal class NativeItemPresentation(
    private val compact: Boolean = false,
    private val action: () -> Unit = {},
) : ItemPresentation {
    // One metrics object is reused by every measure call on this instance.
    private val fontMetrics = Typography.Metrics()

    /** Measures the item card for the given width. */
    override fun measure(item: ItemCard, width: Float): ItemPresentationMeasure {
        // Read from the current screen size on every call, so a resolution change alters the next
        // measurement.
        val metrics = ResponsiveMetrics.forScreen(
            Global.getSettings().screenWidth,
            Global.getSettings().screenHeight,
        )
        // Compact or text-only cards take a single row height; other cards take the catalog item
        // height derived from that row height.
        val baseHeight = if (compact || item.textOnly) {
            metrics.rowHeight
        } else {
            CatalogLayout.itemHeight(metrics.rowHeight)
        }
        return Measure(
            ItemCardLayout.measure(
                width = width,
                value = item,
                minimumHeight = baseHeight,
                compact = compact,
                fonts = fontMetrics,
            )
        )
    }

    /** Renders the item into a FilterRow input scope whose cleanup is deferred to the context. */
    override fun prepare(
        context: UiContentPreparation,
        item: ItemCard,
        measured: ItemPresentationMeasure,
    ): ItemPresentationLease {
        // A measure from any other presentation fails this cast with ClassCastException; the
        // plan's height is replaced by the budget height so the card fills the space it was given.
        val plan = (measured as Measure).plan.withHeight(context.budget.height)
        // The surface must be a UIPanelAPI, since it serves both as the row's parent and as its
        // host.
        val host = context.surface as UIPanelAPI
        val input = FilterRow(
            parent = host,
            width = context.budget.width,
            height = context.budget.height,
            picker = host,
            refreshPickerOnAction = false,
            canInteract = context::acceptsInput,
            contentActive = context::isContentActive,
        )
        // The context also tears the row down, independently of the lease's close.
        context.deferCleanup("native-card-input", input)
        // Bounds start at the row's origin, so the card fills the row from its corner at the
        // plan's size.
        val rendered = ItemCardBinding.render(
            row = input,
            cell = LayoutRect(0f, 0f, plan.width, plan.height),
            value = item,
            plan = plan,
            action = action,
        )
        return Content(input, rendered, plan)
    }

    /** Measured size together with the layout plan it came from. */
    class Measure internal constructor(
        val plan: ItemCardLayout.Plan,
    ) : ItemPresentationMeasure(plan.width, plan.height)

    /** Lease over a rendered card that mirrors the presented visual state onto its buttons. */
    class Content internal constructor(
        val row: FilterRow,
        val buttons: List<ButtonAPI>,
        val plan: ItemCardLayout.Plan,
    ) : ItemPresentationLease {
        override val contentHeight: Float
            get() = plan.height

        /**
         * Stays null until the first present, so the afterAdvance hook does nothing before then.
         */
        private var visual: ItemVisualState? = null

        /**
         * Setting afterAdvance replaces any hook already on the row.
         */
        init {
            // Re-apply the selected state after every advance of the row.
            row.afterAdvance = {
                visual?.let { state ->
                    buttons.forEach { button -> row.setCheckedSilently(button, state.selected) }
                }
            }
        }

        override fun present(state: ItemVisualState) {
            visual = state
            buttons.forEach { button -> row.setStateSilently(button, state.enabled, state.selected) }
            // A hovered card reports a pointer at the panel's centre; NaN coordinates tell the row
            // there is no pointer.
            row.observePointer(
                if (state.hovered) row.panel.getLeft() + row.panel.getWidth() / 2f else Float.NaN,
                if (state.hovered) row.panel.getBottom() + row.panel.getHeight() / 2f else Float.NaN,
            )
            // A disabled state also blocks input on the whole row, not just the buttons.
            row.setInputEnabled(state.enabled)
        }

        override fun setEnabled(value: Boolean) {
            row.setEnabled(value)
        }

        override fun deactivate() { row.deactivate() }

        override fun reactivate() { row.reactivate() }

        override fun published() { row.published() }

        override fun close() { row.close() }
    }
}
