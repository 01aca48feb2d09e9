/*
 * Visual styles a button can be drawn with.
 */
package calvavo.api.ui

enum class UiButtonAppearance {
    ACTION,
    TAB,
    LUNA,
    FILTER,
}
