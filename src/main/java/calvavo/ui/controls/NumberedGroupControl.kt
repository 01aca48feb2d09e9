/*
 * Builds a panel of numbered group buttons. measure turns the available width, scale and digit
 * width into a cell plan. create places one button per cell inside a custom panel, and that
 * panel's plugin is the command queue. A click submits a command that calls select and then
 * resyncs every highlight. The returned Handle exposes the panel, delegates lease behaviour to the
 * queue, and lets callers resync or drop pending commands.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.configuration.RefitSettings
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NumberedGroupGrid
import calvavo.ui.layout.NumberedGroupLayout
import calvavo.ui.layout.NumberedGroupPlan
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.LunaTreeStyle

internal object NumberedGroupControl {
    /**
     * Keeps the raw geometry together with the plan arranged from it, so create reuses the same
     * cells that were measured.
     */
    internal class Measurement(
        val geometry: NumberedGroupGrid,
        val grid: NumberedGroupPlan
    )

    internal class Handle(
        val panel: CustomPanelAPI,
        private val visuals: SelectionVisualGroup<Boolean>,
        private val commands: DeferredUiActions
    ) : UiContentLease by commands {
        override val contentHeight: Float
            get() = panel.position.height

        fun sync() {
            visuals.sync()
        }

        fun discardPending() {
            commands.discardPending()
        }

    }

    fun measure(
        availableWidth: Float,
        metrics: ResponsiveMetrics,
        widestDigit: Float
    ): Measurement {
        val geometry = NumberedGroupLayout.measure(
            availableWidth = availableWidth,
            metrics = metrics,
            widestDigit = widestDigit
        )
        // The row gap scales with metrics.scale; at a scale of 1.5 the gap is 1.5 times
        // hullModVerticalGap.
        return Measurement(
            geometry = geometry,
            grid = geometry.arrange(LayoutDefinitions.hullModVerticalGap * metrics.scale)
        )
    }

    fun create(
        measurement: Measurement,
        selected: () -> Int?,
        contentActive: () -> Boolean,
        canExecute: () -> Boolean,
        select: (Int) -> Unit
    ): Handle {
        val grid = measurement.grid
        // The queue is also the panel's plugin, so input and commands for every cell go through
        // this one instance.
        val commands = DeferredUiActions(contentActive).also { it.restrictCommands(canExecute) }
        val visuals = SelectionVisualGroup<Boolean>({ listOf(RefitSettings.colorStyle) })
        val panel = Global.getSettings().createCustom(
            grid.rect.width,
            grid.rect.height,
            commands
        )

        grid.cells.forEachIndexed { index, cell ->
            val group = index + 1
            val cellPanel = panel.createUIElement(cell.width, cell.height, false)
            val selector = NumberedGroupButton.create(cellPanel, cell.width, cell.height, group, commands::acceptsInput) { selectedGroup ->
                commands.submit {
                    select(selectedGroup)
                    // Resync every button, not just the clicked one, so the previously highlighted
                    // group clears.
                    visuals.sync()
                }
            }
            // bind sets the initial style, and the visuals entry below refreshes it on each sync.
            LunaTreeStyle.bind(selector) { LunaTreeStyle.highlight(selected() == group) }
            visuals.add({ selected() == group }) { active ->
                LunaTreeStyle.refresh(selector) { LunaTreeStyle.highlight(active) }
            }
            panel.addUIElement(cellPanel).inTL(cell.x, cell.y)
        }
        // Sync once at creation so the highlights match the current selection before any click.
        return Handle(panel, visuals, commands).also(Handle::sync)
    }

}
