/*
 * Builds the declarative UI tree for the target test result page: a heading, a summary, a tab row
 * that switches between report pages, a scrolling external report body, a notice and a footer of
 * actions. The caller supplies the revision, metrics, texts, the selected page and flags, and
 * description assembles a fresh tree on each call without holding any state. The key sets list the
 * node keys the tree uses, so they must stay in step with the keys written in description.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiButtonAppearance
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

internal object TargetTestResultView {
    /**
     * Every node key the tree produces, containers included; the tab keys here must match the
     * page-<lowercased enum name> keys built in the navigation row.
     */
    val keys: Set<String> = setOf(
        "result-page",
        "title",
        "summary",
        "navigation",
        "page-overview",
        "page-analysis",
        "page-details",
        "results",
        "report-body",
        "notice",
        "footer",
        "setup",
        "repeat",
        "close"
    )
    /**
     * Subset of keys naming only the text and button nodes; the column, the two rows and the
     * external report body are left out.
     */
    val cells: List<String> = listOf(
        "title",
        "summary",
        "page-overview",
        "page-analysis",
        "page-details",
        "results",
        "notice",
        "setup",
        "repeat",
        "close"
    )

    /**
     * The selected page marks one tab as selected and also feeds the report body's
     * descriptionVersion through its ordinal, so switching pages gives the external content a new
     * version. When canRepeat is false the setup and repeat buttons are disabled, while close
     * stays enabled.
     */
    fun description(
        revision: Long,
        metrics: ResponsiveMetrics,
        title: String,
        summary: String,
        notice: String,
        page: TargetTestRefitDialog.ReportCommand,
        air: Boolean,
        canRepeat: Boolean
    ): UiTreeDescription =
        UiTreeDescription(
            revision = revision,
            root = UiNodes.column(
                key = "result-page",
                style = UiNodeStyle(
                    gap = TargetTestSpacing.contentGap,
                    padding = UiEdges.all(metrics.contentPadding)
                ),
                children = listOf(
                    UiNodes.text(
                        key = "title",
                        text = title,
                        role = "heading",
                        style = fixedHeight(LayoutDefinitions.sectionHeadingHeight),
                        appearance = UiTextAppearance.SECTION_HEADING
                    ),
                    UiNodes.text(
                        key = "summary",
                        text = summary,
                        style = fixedHeight(LayoutDefinitions.sectionHeadingHeight * 2)
                    ),
                    UiNodes.row(
                        key = "navigation",
                        style = UiNodeStyle(gap = TargetTestSpacing.contentGap),
                        children = TargetTestRefitDialog.ReportCommand.entries.map { value ->
                            val key = "page-${value.name.lowercase()}"
                            // For OVERVIEW the key is page-overview, and the same string serves as
                            // the content tag; each tab grows equally so the tabs share the row
                            // width.
                            UiNodes.button(
                                key = key,
                                label = I18n.text(
                                    when (value) {
                                        // The when covers every ReportCommand, so adding an entry
                                        // fails to compile until it gets a label here; the air
                                        // flag only swaps the analysis label.
                                        TargetTestRefitDialog.ReportCommand.OVERVIEW -> "targetTest.page.overview"
                                        TargetTestRefitDialog.ReportCommand.ANALYSIS ->
                                            if (air) "targetTest.page.interceptionAnalysis"
                                            else "targetTest.page.analysis"
                                        TargetTestRefitDialog.ReportCommand.DETAILS ->
                                            "targetTest.page.details"
                                    }
                                ),
                                actionId = key,
                                style = fixedHeight(metrics.rowHeight, grow = 1f),
                                selected = value == page,
                                appearance = UiButtonAppearance.TAB
                            )
                        }
                    ),
                    UiNodes.scroll(
                        key = "results",
                        style = UiNodeStyle(minHeight = LayoutDefinitions.sectionHeadingHeight, grow = 1f),
                        child = UiNodes.external(
                            key = "report-body",
                            bindingId = "report",
                            contentRevision = page.ordinal.toLong(),
                            mode = UiContentMode.PREPARED,
                            style = UiNodeStyle(
                                preferredHeight = LayoutDefinitions.sectionHeadingHeight
                            )
                        )
                    ),
                    UiNodes.text(
                        key = "notice",
                        text = notice,
                        style = fixedHeight(LayoutDefinitions.sectionHeadingHeight)
                    ),
                    UiNodes.row(
                        key = "footer",
                        style = UiNodeStyle(gap = TargetTestSpacing.contentGap),
                        children = listOf(
                            actionButton(metrics, "setup", "targetTest.refit.backToSetup", canRepeat),
                            actionButton(metrics, "repeat", "targetTest.refit.repeat", canRepeat),
                            actionButton(metrics, "close", "targetTest.refit.close")
                        )
                    )
                )
            )
        )

    /**
     * Footer buttons reuse the key as their content tag, get their label through I18n and are
     * enabled by default.
     */
    private fun actionButton(
        metrics: ResponsiveMetrics,
        key: String,
        label: String,
        enabled: Boolean = true
    ): UiNode.Button =
        UiNodes.button(
            key = key,
            label = I18n.text(label),
            actionId = key,
            style = fixedHeight(metrics.rowHeight, grow = 1f),
            enabled = enabled
        )

    /**
     * Equal minimum and preferred heights keep the node from shrinking below dp; grow defaults to
     * 0 so the node takes no extra space unless asked, for example fixedHeight(h, 1f) for buttons
     * sharing a row.
     */
    private fun fixedHeight(dp: Float, grow: Float = 0f): UiNodeStyle =
        UiNodeStyle(minHeight = dp, preferredHeight = dp, grow = grow)
}
