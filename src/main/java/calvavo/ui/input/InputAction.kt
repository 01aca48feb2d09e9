/*
 * Pairs an action id with its scope and at least one binding.
 */
package calvavo.ui.input

data class InputAction(
    val id: InputActionId,
    val scope: InputScope,
    val bindings: List<KeyBinding>
) {
    init { require(bindings.isNotEmpty()) }
}
