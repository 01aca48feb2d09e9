/*
 * Reports true only while the session is write-authorized and the assembly has commands available;
 * both are read on every call.
 */
package calvavo.features.picker

internal class PickerPageAssemblyAuthorizedCheck(
    private val parentSession: PickerIntegration.Session,
    private val assembly: PickerPageAssembly
) : () -> Boolean {
    override fun invoke(): Boolean =
        parentSession.writeAuthorized && assembly.commandsAvailable()
}
