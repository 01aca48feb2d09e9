/*
 * Acquires a presentation lease over the native tag branch that holds the tag display, then hides
 * that branch. The lease is stored in the shared reference so other callbacks can read its counts.
 * Its restore is registered with the owning surface under "presentation", so releasing the surface
 * undoes the hiding.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree

internal class ProductionOrderUIAttachPresentation(
    private val result: ProductionOrderSearch.Result,
    private val sources: ProductionOrderSourceTags.Snapshot,
    private val browser: UIPanelAPI,
    private val tags: TagDisplayAPI,
    private val observedPresentation: Ref.ObjectRef<ProductionOrderSourceTags.PresentationLease?>,
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>
) : () -> ProductionOrderSourceTags.PresentationLease? {
    override fun invoke(): ProductionOrderSourceTags.PresentationLease? {
        // Acquisition failures are logged and rethrown; hiding failures are only logged.
        val source =
            if (result.success && sources.nativeGroups) {
                runCatching {
                    // The branch is the browser's direct child that contains the tag display; if
                    // no such child exists, acquisition fails.
                    val branch =
                        NativePanelTree.directChildContaining(browser, tags as UIPanelAPI)
                            as? UIPanelAPI
                            ?: error("tag_branch_missing")
                    ProductionOrderSourceTags.PresentationLease.acquire(branch, sources.totalTags)
                }
                    .onFailure { RFDebugLog.error("Native order filter acquisition failed", it) }
                    .getOrThrow()
            } else {
                null
            }
        // The lease is stored and its restore registered before hiding, so restore still runs on
        // release even if hide throws.
        source?.also {
            observedPresentation.element = it
            owner.restoreOnRelease("presentation") { it.restore() }
        }
        // A hide failure returns null to the caller, but the lease stays stored and registered.
        return source
            ?.runCatching {
                hide()
                this
            }
            ?.onFailure { RFDebugLog.error("Native order filter presentation failed", it) }
            ?.getOrNull()
    }
}
