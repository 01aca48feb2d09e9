/*
 * Selects which owner callbacks a SearchControlSurface forwards.
 */
package calvavo.ui.controls

enum class SearchSurfaceRole { ROOT, VISUAL, INPUT }
