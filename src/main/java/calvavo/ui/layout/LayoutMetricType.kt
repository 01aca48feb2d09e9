/*
 * Names the four value kinds LayoutMetricSpec.type can declare.
 */
package calvavo.ui.layout

enum class LayoutMetricType { FLOAT, INT, BOOLEAN, ENUM }
