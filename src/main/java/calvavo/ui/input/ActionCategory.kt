package calvavo.ui.input

/** Identifies the command, editor, tier, and group shortcut categories. */
enum class ActionCategory { COMMAND, EDITOR, TIER, GROUP }
