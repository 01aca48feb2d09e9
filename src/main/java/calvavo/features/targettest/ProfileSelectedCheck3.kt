/*
 * Checks, each time it is called, whether the draft's profile equals the given one.
 */
package calvavo.features.targettest

internal class ProfileSelectedCheck3(
    private val dialog: TargetTestRefitDialog,
    private val profile: TargetTestProfile,
) : () -> Boolean {
    override fun invoke(): Boolean = dialog.draft.profile == profile
}
