/*
 * Answers whether this profile is the one in the dialog's draft right now.
 */
package calvavo.features.targettest

internal class ProfileSelectedCheck4(
    private val dialog: TargetTestRefitDialog,
    private val profile: TargetTestProfile,
) : () -> Boolean {
    override fun invoke(): Boolean = dialog.draft.profile == profile
}
