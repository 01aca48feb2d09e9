/*
 * Function object that mounts a query view's panel into a host panel and then verifies the result.
 * It first calls MountedQueryView.mountEnsureCurrent with the driver, preparation, owner, host and
 * visible budget. Only after that call does it inspect the panel tree, so the check sees the tree
 * as the mount call left it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.QueryViewOwner
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

private class MountedQueryViewMountCheck(
    private val host: UIPanelAPI,
    private val driver: MountedQueryView,
    private val preparation: UiContentPreparation,
    private val owner: QueryViewOwner,
    private val visible: UiBudget,
) : () -> Unit {
    override fun invoke() {
        MountedQueryView.mountEnsureCurrent(driver, preparation, owner, host, visible)
        // The driver's panel must end up as a direct child of the host.
        val mounted = NativePanelTree.isDirectChild(host, driver.panel)
        // check throws IllegalStateException with this message when the panel did not land
        // directly under host.
        check(mounted) { "query_root_mount_unresolved" }
    }
}
