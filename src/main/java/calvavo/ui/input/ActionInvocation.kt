package calvavo.ui.input

/** Describes one action activation and its optional position, target and key. */
data class ActionInvocation(
    val origin: ActionOrigin,
    val x: Float = Float.NaN,
    val y: Float = Float.NaN,
    val targetId: String? = null,
    val key: KeyInput? = null
)
