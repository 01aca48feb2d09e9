/*
 * Two values naming the horizontal and vertical axes of UI geometry.
 */
package calvavo.diagnostics.ui

enum class UiGeometryAxis { HORIZONTAL, VERTICAL }
