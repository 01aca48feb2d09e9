/*
 * Predicate telling whether the draft's flyby hull setting equals this wrapped hull profile.
 */
package calvavo.features.targettest

internal class FlybyHullCheck(
    private val dialog: TargetTestRefitDialog,
    private val hull: TargetTestProfile
) : () -> Boolean {
    override fun invoke(): Boolean {
        return dialog.draft.settings.flybyHull == hull
    }
}
