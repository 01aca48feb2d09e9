/*
 * Turns typed text into a dialog command; the Boolean result tells the caller whether the text was
 * taken.
 */
package calvavo.features.targettest

// Parses entered text into a command and queues it unless the dialog is closed.
internal class TextCommandHandler(
    private val dialog: TargetTestRefitDialog,
    private val parameter: TargetTestCustomParameter,
) : (String) -> Boolean {
    override fun invoke(text: String): Boolean {
        if (dialog.closed) return false
        // Parsing reads the current draft, and a null result means the text was not understood.
        val command = parameter.parse(text, dialog.draft) ?: return false
        dialog.enqueue(command)
        return true
    }
}
