/*
 * Builds the setup page's UI tree: a fixed title and summary, a content area, a notice, and a
 * footer with start and close buttons. The content area pairs a scrolling settings form with a
 * prepared external workspace. They sit side by side when the inner width reaches the split width,
 * and stack in a column otherwise. settingsContentWidth repeats the same split arithmetic so the
 * form can be sized before the tree exists. The two must change together, or the form is built for
 * a width it does not get.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTextAppearance
import calvavo.api.ui.UiTreeDescription
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout

internal object TargetTestSetupView {
    /**
     * These are the keys of the nodes that description creates, in page order.
     */
    val cells = listOf("title", "summary", "settings", "workspace", "notice", "start", "close")

    fun settingsContentWidth(width: Float, metrics: ResponsiveMetrics): Float {
        val inner = width - metrics.contentPadding * 2f
        // In wide mode one gap is removed and the rest is split by weight. For example, with
        // weight 2, an inner width of 1000 and a gap of 16, the settings region gets 984 × 2 / 3 =
        // 656.
        val viewport = if (inner >= LayoutDefinitions.targetTestSetupSplitWidth) {
            (inner - TargetTestSpacing.contentGap) * LayoutDefinitions.targetTestSettingsWeight /
                (LayoutDefinitions.targetTestSettingsWeight + 1f)
        } else {
            // When stacked, the settings region spans the full inner width.
            inner
        }
        // The viewport width then goes through SidebarLayout.contentWidth rather than being
        // returned directly.
        return SidebarLayout.contentWidth(viewport)
    }

    fun description(
        revision: Long,
        width: Float,
        metrics: ResponsiveMetrics,
        title: String,
        summary: String,
        notice: String,
        single: Boolean,
        ready: Boolean,
        form: UiNode,
    ): UiTreeDescription {
        val heading = LayoutDefinitions.sectionHeadingHeight
        val gap = TargetTestSpacing.contentGap
        // This uses the same threshold test as settingsContentWidth, so both agree on the mode.
        val wide = width - metrics.contentPadding * 2f >= LayoutDefinitions.targetTestSetupSplitWidth
        val regionWidth = width - metrics.contentPadding * 2f - gap
        // This is computed in both modes, but descriptionRegionStyle only uses it as a fixed width
        // when wide.
        val settingsWidth = (width - metrics.contentPadding * 2f - gap) *
            LayoutDefinitions.targetTestSettingsWeight /
            (LayoutDefinitions.targetTestSettingsWeight + 1f)
        // When stacked, the two weights are the stacked ratio and its complement, so they share
        // the column height; when wide, the workspace weight is 1.
        val regions = listOf(
            UiNodes.scroll(
                "settings",
                form,
                descriptionRegionStyle(
                    wide,
                    LayoutDefinitions.targetTestStackedSettingsRatio,
                    settingsWidth,
                ),
            ),
            descriptionContent(
                revision,
                regionWidth,
                settingsWidth,
                wide,
                "workspace",
                if (wide) 1f else 1f - LayoutDefinitions.targetTestStackedSettingsRatio,
            ),
        )
        val content = if (wide) {
            UiNodes.row("setup-content", regions, UiNodeStyle(grow = 1f, gap = gap))
        } else {
            UiNodes.column("setup-content", regions, UiNodeStyle(grow = 1f, gap = gap))
        }
        // Two buttons plus the one footer gap fill the inner width exactly. For example, width
        // 800, padding 24 and gap 16 give 368 each.
        val actionWidth = (width - metrics.contentPadding * 2f - gap) / 2f
        val actionStyle = descriptionFixed(metrics.rowHeight).width(actionWidth, actionWidth, actionWidth)
        // Start shows the single or the normal label and is enabled only when ready is true; close
        // is always enabled.
        return UiTreeDescription(
            revision,
            UiNodes.column(
                "setup-page",
                listOf(
                    UiNodes.text(
                        "title",
                        title,
                        "heading",
                        descriptionFixed(heading),
                        appearance = UiTextAppearance.SECTION_HEADING,
                    ),
                    UiNodes.text("summary", summary, style = descriptionFixed(heading)),
                    content,
                    UiNodes.text("notice", notice, style = descriptionFixed(heading)),
                    UiNodes.row(
                        "footer",
                        listOf(
                            UiNodes.button(
                                "start",
                                I18n.text(if (single) "targetTest.refit.singleStart" else "targetTest.refit.start"),
                                "start",
                                actionStyle,
                                enabled = ready,
                            ),
                            UiNodes.button(
                                "close",
                                I18n.text("targetTest.refit.close"),
                                "close",
                                actionStyle,
                            ),
                        ),
                        UiNodeStyle(gap = gap),
                    ),
                ),
                UiNodeStyle(padding = UiEdges.all(metrics.contentPadding), gap = gap),
            ),
        )
    }

    /**
     * Setting min height equal to height keeps fixed rows from shrinking when space runs short.
     */
    private fun descriptionFixed(height: Float) = UiNodeStyle(preferredHeight = height, minHeight = height)

    private fun descriptionRegionStyle(
        wide: Boolean,
        weight: Float,
        fixedWidth: Float,
    ) = if (wide) {
        // Equal width, min and max pin the region to an exact width in the row.
        UiNodeStyle(
            preferredWidth = fixedWidth,
            minWidth = fixedWidth,
            maxWidth = fixedWidth,
            grow = weight,
        )
    } else {
        // When stacked, only the weight decides how much column height the region gets.
        UiNodeStyle(grow = weight)
    }

    /**
     * The workspace gets the region width minus the settings width. For example, 984 − 656 = 328,
     * which is the remainder after the settings region and the gap.
     */
    private fun descriptionContent(
        revision: Long,
        regionWidth: Float,
        settingsWidth: Float,
        wide: Boolean,
        key: String,
        weight: Float,
    ) = UiNodes.external(
        key,
        key,
        revision,
        UiContentMode.PREPARED,
        descriptionRegionStyle(wide, weight, regionWidth - settingsWidth),
    )

}
