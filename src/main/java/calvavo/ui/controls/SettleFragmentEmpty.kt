/*
 * Predicate that is true when the given fragment slot reports empty.
 */
package calvavo.ui.controls

internal object SettleFragmentEmpty : (UiTreeNativeBackend.FragmentSlot) -> Boolean {
    override fun invoke(it: UiTreeNativeBackend.FragmentSlot): Boolean = it.empty()
}
