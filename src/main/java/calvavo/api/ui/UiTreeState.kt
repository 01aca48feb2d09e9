/*
 * Lifecycle of a mounted tree; the handle treats only CLOSED as closed.
 */
package calvavo.api.ui

enum class UiTreeState { PREPARING, ACTIVE, INACTIVE, FAILED_CLEANUP, CLOSING, CLOSED }
