package calvavo.ui.input

/** Edge command from one activation poll. */
data class DetailActivationUpdate(
    val acquireTarget: Boolean = false,
    val dismiss: Boolean = false
)
