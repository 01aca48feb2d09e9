/*
 * Stores the panel it receives into the shared treeHost reference, replacing any earlier one,
 * where ContentHostsFactory later reads it.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

private class TreeHostCapture(private val treeHost: Ref.ObjectRef<CustomPanelAPI?>) : (CustomPanelAPI) -> Unit {
    override fun invoke(panel: CustomPanelAPI) { treeHost.element = panel }
}
