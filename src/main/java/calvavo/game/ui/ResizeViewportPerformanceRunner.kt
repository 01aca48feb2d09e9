/*
 * Runs the action directly and ignores the performance operation it is given.
 */
package calvavo.game.ui

import calvavo.diagnostics.ui.UiPerformance

internal object ResizeViewportPerformanceRunner : (UiPerformance.Operation, () -> Unit) -> Unit by {
    _, action -> action()
}
