/*
 * Reports true only while the table is mounted and the given column's header sits under the native
 * panel.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI

internal class MountedHeaderCheck(
    private val view: NativeCollectionTable,
    private val native: UIPanelAPI,
    private val column: Int,
) : () -> Boolean {
    override fun invoke(): Boolean =
        view.mounted() &&
            NativePanelTree.isMountedUnder(native, view.headers[column])
}
