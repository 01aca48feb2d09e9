package calvavo.ui.input

/** Identifies the boundary that supplied an activation to an input session. */
enum class ActionOrigin { KEYBOARD, ELEMENT, GESTURE, LIFECYCLE }
