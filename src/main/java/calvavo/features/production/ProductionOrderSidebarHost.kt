/*
 * Decides where the production order sidebar lives: lifted onto the owner panel or placed on the
 * browser itself. resolve lifts it only in blueprint mode, when the browser's fader brightness is
 * readable and finite and the browser is mounted directly under the owner. When lifted, sync
 * mirrors that brightness into the sidebar's opacity so it fades together with the browser.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.ranges.coerceIn
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.parent
import calvavo.ui.input.DeferredUiActions

class ProductionOrderSidebarHost(
    val host: UIPanelAPI,
    val browser: UIPanelAPI,
) {
    /**
     * Lifted means the sidebar sits beside the browser under the owner rather than on the browser.
     */
    val lifted: Boolean get() = host !== browser

    /**
     * When lifted, the browser must also still be mounted under the host, or the sidebar counts as
     * unmounted.
     */
    fun mounted(panel: CustomPanelAPI): Boolean =
        panel.parent === host &&
            NativePanelTree.isMountedUnder(host, panel) &&
            (!lifted || (browser.parent === host && NativePanelTree.isMountedUnder(host, browser)))

    fun brightness(): Float {
        if (!lifted) return 1f
        return runCatching {
            // A missing fader, a non-numeric or non-finite brightness, or any exception gives 0,
            // and other values are clamped to 0..1, so 1.4 becomes 1.
            val fader = GameAccess.invoke(browser, "getFader") ?: return 0f
            (GameAccess.invoke(fader, "getBrightness") as? Number)?.toFloat()
                ?.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        }.getOrNull() ?: 0f
    }

    fun sync(panel: CustomPanelAPI) {
        if (!lifted) return
        val value = brightness()
        // The opacity is written only when it actually changes.
        if (panel.opacity != value) panel.opacity = value
    }

    /**
     * Rebuilds the sidebar mounted as root from the browser's native state once the commands
     * already queued on the sidebar's deferred actions (its panel plugin) have run.
     */
    fun rebuildFromLiveState(root: CustomPanelAPI) {
        val actions = root.plugin as? DeferredUiActions ?: return
        actions.schedule {
            val current = ProductionOrderUI.mounted(browser)?.takeIf { it.panel === root } ?: return@schedule
            ProductionOrderUI.rebuild(browser, current.table, current.tags, current.rect)
        }
    }

    companion object {
        fun resolve(owner: UIPanelAPI, browser: UIPanelAPI): ProductionOrderSidebarHost {
            // Blueprint mode requires isPickerMode to return exactly false, so null, a non-Boolean
            // or a failure all count as not blueprint.
            val blueprint = runCatching {
                GameAccess.invoke(owner, "isPickerMode") as? Boolean
            }.getOrNull() == false
            // Requires a finite brightness reading up front so that a lifted sidebar can follow
            // the fader.
            val readableFader = runCatching {
                val fader = GameAccess.invoke(browser, "getFader")
                val brightness = (fader?.let { GameAccess.invoke(it, "getBrightness") } as? Number)
                    ?.toFloat()?.takeIf(Float::isFinite)
                brightness != null
            }.getOrNull() == true
            return ProductionOrderSidebarHost(
                if (blueprint && readableFader && browser.parent === owner && NativePanelTree.isMountedUnder(owner, browser)) {
                    owner
                } else {
                    browser
                },
                browser,
            )
        }
    }
}
