package calvavo.features.targettest

/**
 * On click, submits a ChooseWeapon command for its side with no weapon given.
 */
internal class ChooseWeaponClick(private val submit: (Any) -> Unit, private val side: TargetTestSelection.Side) : () -> Unit {
    override fun invoke() {
        submit(TargetTestComparison.Command.ChooseWeapon(side, null))
    }
}
