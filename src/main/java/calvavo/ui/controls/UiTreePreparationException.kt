/*
 * Wraps a failed tree preparation, carrying the runtime to clean up alongside the cause.
 */
package calvavo.ui.controls

internal class UiTreePreparationException(val cleanup: UiTreeRuntime, cause: Throwable) : RuntimeException(cause)
