/*
 * Three layout states a node can be in: Unmeasured, Measured, Arranged.
 */
package calvavo.ui.layout

enum class LayoutPhase { Unmeasured, Measured, Arranged }
