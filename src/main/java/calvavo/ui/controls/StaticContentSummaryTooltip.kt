/*
 * Builds the tooltip text for the static-content summary from the tree's current selection state.
 */
package calvavo.ui.controls

import calvavo.localization.I18n

internal class StaticContentSummaryTooltip(
    private val tree: ModSourceTree
) : () -> String {
    // Ordered browsing shows the selection tooltip; otherwise the active sources plus a clear hint.
    override fun invoke(): String =
        if (
            tree.orderSources &&
            !tree.modOnly
        ) {
            SourceBrowserPresentation.selectionTooltip(
                tree.state.selectedSourceModIds
                    .map {
                        // Mod IDs missing from knownModSources fall back to the raw ID, so unknown
                        // mods still appear.
                        tree.state.input
                            .knownModSources[it] ?: it
                    },
                tree.state.selectedDesignTypes.map {
                    // An empty design type is shown under the localized other label instead of a
                    // blank entry.
                    it.ifEmpty {
                        I18n.text(
                            "source.other"
                        )
                    }
                }
            )
        } else {
            // With no active sources the joined string is empty, so the localized all-sources text
            // is shown, followed by the hint on its own line.
            buildString {
                append(
                    ModSourceTree.staticContentActive(tree)
                        .joinToString()
                        .ifEmpty {
                            I18n.text(
                                "source.all"
                            )
                        }
                )
                append('\n')
                // Mod-only trees get a mod-specific clearing hint.
                append(
                    I18n.text(
                        if (tree.modOnly) {
                            "source.clearModSelectionHint"
                        } else {
                            "source.clearSelectionHint"
                        }
                    )
                )
            }
        }
}
