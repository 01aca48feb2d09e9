/*
 * Lists the secondary activation inputs a query view can distinguish.
 */
package calvavo.api.ui

enum class SecondaryActivation {
    NONE,
    SHIFT_LEFT,
    RIGHT,
}
