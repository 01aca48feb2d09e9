/*
 * Names two takeover retry boundaries, CLOSE and CONTRACT_CHANGE, with no behaviour attached.
 */
package calvavo.game.ui

enum class TakeoverRetryBoundary {
  CLOSE,
  CONTRACT_CHANGE,
}
