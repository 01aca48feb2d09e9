/*
 * Separates key press events from key release events.
 */
package calvavo.ui.input

enum class KeyEdge {
    DOWN,
    UP
}
