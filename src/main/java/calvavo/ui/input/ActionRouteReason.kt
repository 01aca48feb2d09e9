package calvavo.ui.input

/** Explains why a semantic action did or did not reach its handler. */
enum class ActionRouteReason { QUEUED, DISABLED, NO_TARGET, SCOPE_BLOCKED, CLOSED }
