/*
 * Reports whether the dialog's draft currently holds the given profile, compared with equals.
 */
package calvavo.features.targettest

internal class ProfileSelectedCheck1(
    private val dialog: TargetTestRefitDialog,
    private val profile: TargetTestProfile,
) : () -> Boolean {
    override fun invoke(): Boolean = dialog.draft.profile == profile
}
