package calvavo.ui.layout

import calvavo.api.ui.UiNodeBounds

/**
 * One laid-out text line and its bounds within a placement.
 */
data class UiTreeTextLine(val text: String, val bounds: UiNodeBounds)
