/*
 * Two content modes, PURE and PREPARED, with no behaviour here.
 */
package calvavo.api.ui

enum class UiContentMode { PURE, PREPARED }
