package calvavo.ui.layout

/**
 * Names the two screen edges a rail can be placed on.
 */
enum class RailSide { LEFT, RIGHT }
