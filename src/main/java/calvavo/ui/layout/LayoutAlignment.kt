/*
 * Lists four alignment choices: Start, Center, End and Stretch.
 */
package calvavo.ui.layout

enum class LayoutAlignment { Start, Center, End, Stretch }
