/*
 * Names two toolbar spans, with no data or behavior.
 */
package calvavo.ui.layout

enum class ToolbarSpan {
    CHROME,
    RESULTS,
}
