package calvavo.ui.input

/** Describes an action routing transition. */
data class ActionTransition(val id: InputActionId, val reason: ActionRouteReason, val origin: ActionOrigin)
