/*
 * Callback that settles the staged, current and retired fragment slots through
 * prepareNativeSettleFragments with synchronous set to false. The lists and map are held by
 * reference, so each call sees their contents at invoke time.
 */
package calvavo.ui.controls

import java.util.LinkedHashMap

internal class SettleFragmentsDeferred(
    private val stagedFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
    private val fragments: LinkedHashMap<String, UiTreeNativeBackend.FragmentSlot>,
    private val retiredFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
    private val backend: UiTreeNativeBackend,
) : () -> Unit {
    override fun invoke() {
        prepareNativeSettleFragments(
            stagedFragments,
            fragments,
            retiredFragments,
            backend,
            synchronous = false,
        )
    }
}
