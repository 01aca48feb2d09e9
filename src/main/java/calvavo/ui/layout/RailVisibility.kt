package calvavo.ui.layout

/**
 * Whether a rail is always shown or can be toggled.
 */
enum class RailVisibility { ALWAYS, TOGGLE }
