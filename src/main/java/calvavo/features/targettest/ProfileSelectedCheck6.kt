/*
 * Re-reads the draft on every call and compares its profile to the given one.
 */
package calvavo.features.targettest

internal class ProfileSelectedCheck6(
    private val dialog: TargetTestRefitDialog,
    private val profile: TargetTestProfile,
) : () -> Boolean {
    override fun invoke(): Boolean = dialog.draft.profile == profile
}
