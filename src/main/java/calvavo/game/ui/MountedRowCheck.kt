/*
 * Reports true only while the table is mounted and this row entry's current button value sits
 * under the native panel.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIPanelAPI

internal class MountedRowCheck(
    private val view: NativeCollectionTable,
    private val native: UIPanelAPI,
    private val row: MutableMap.MutableEntry<String, ButtonAPI>,
) : () -> Boolean {
    override fun invoke(): Boolean = view.mounted() && NativePanelTree.isMountedUnder(native, row.value)
}
