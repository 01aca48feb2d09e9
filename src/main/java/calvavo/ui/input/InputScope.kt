/*
 * The five scopes an action can be resolved in.
 */
package calvavo.ui.input

enum class InputScope {
    OBSERVER, MODAL, TEXT, PANEL, HOVER
}
