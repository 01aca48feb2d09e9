package calvavo.features.picker

/**
 * Constant predicate that always reports the control as not qualified.
 */
internal object WingPickerLayoutPrepareControlQualification1 : () -> Boolean {
    override fun invoke(): Boolean {
return false
 }
}
