/*
 * Maps a row to whatever its getButton method returns, calling it by name through GameAccess.
 */
package calvavo.game.ui

// Rows without a reachable button map to null instead of failing.
internal object ReorderOrderedButton : (Any) -> Any? by {
    row -> runCatching { GameAccess.invoke(row, "getButton") }.getOrNull()
}
