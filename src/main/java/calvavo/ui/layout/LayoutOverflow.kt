/*
 * Defines three overflow modes as plain enum constants without data.
 */
package calvavo.ui.layout

enum class LayoutOverflow { Visible, Clip, Scroll }
