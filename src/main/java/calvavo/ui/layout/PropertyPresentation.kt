/*
 * Lists the two ways property rows can be presented.
 */
package calvavo.ui.layout

enum class PropertyPresentation {
    GROUPED,
    COMBINED_TOGGLES
}
