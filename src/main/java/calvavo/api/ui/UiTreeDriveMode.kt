/*
 * Tags who drives the runtime; the handle's advance, render and input calls always pass MANUAL.
 */
package calvavo.api.ui

enum class UiTreeDriveMode { NATIVE, MANUAL }
