/*
 * Names the kinds of picker.
 */
package calvavo.ui.layout

enum class PickerKind {
    WEAPON,
    WING,
}
