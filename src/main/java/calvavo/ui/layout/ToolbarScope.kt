/*
 * Names three toolbar scopes, with no data or behavior.
 */
package calvavo.ui.layout

enum class ToolbarScope {
    FULL_CHROME,

    FIRST_ROW_FULL,

    RESULTS,
}
