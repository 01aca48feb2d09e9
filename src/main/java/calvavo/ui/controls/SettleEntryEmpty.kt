/*
 * Predicate over keyed slot entries that is true when the entry's slot is empty.
 */
package calvavo.ui.controls

internal object SettleEntryEmpty : (Map.Entry<String, UiTreeNativeBackend.FragmentSlot>) -> Boolean {
    override fun invoke(it: Map.Entry<String, UiTreeNativeBackend.FragmentSlot>): Boolean = it.value.empty()
}
