/*
 * Wraps a command with a one-shot validity check: the first take runs it, and every later take
 * returns null.
 */
package calvavo.ui.input

class InputSubmission<C : Any>(
    val command: C,
    private var valid: (() -> Boolean)?
) {
    fun execute(executor: (C) -> Boolean): Boolean =
        take()?.let(executor) ?: false

    fun take(): C? {
        val check = valid ?: return null
        valid = null
        return command.takeIf { check() }
    }
}
