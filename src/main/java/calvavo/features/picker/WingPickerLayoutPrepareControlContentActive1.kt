package calvavo.features.picker

/**
 * Constant predicate that always reports control content as inactive.
 */
internal object WingPickerLayoutPrepareControlContentActive1 : () -> Boolean {
    override fun invoke(): Boolean {
return false
 }
}
