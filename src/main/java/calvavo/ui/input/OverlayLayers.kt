/*
 * Named integer ranks for overlay layers, rising from background to debug.
 */
package calvavo.ui.input

object OverlayLayers {
    const val BACKGROUND = 0
    const val DECORATION = 10
    const val ROW_ACTION = 20
    const val POPUP = 30
    const val MODAL_POPUP = 40
    const val DEBUG = 100
}
