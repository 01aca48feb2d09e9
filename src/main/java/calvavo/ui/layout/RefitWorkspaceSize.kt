package calvavo.ui.layout

/**
 * Plain width and height pair for the workspace area.
 */
data class RefitWorkspaceSize(val width: Float, val height: Float)
