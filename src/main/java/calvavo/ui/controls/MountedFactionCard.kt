/*
 * Mounts a faction card panel into a host panel and ties its lifetime to a FactionCardOwner. mount
 * builds the custom panel, wires an ItemCardBinding whose selections reach the owner through
 * deliver, applies the first card at revision 0 and then attaches the panel. After that, update
 * pushes new entries through the binding, and advance and cancelInput close the card once the
 * owner stops being active or input is cancelled. close releases the binding, input and panel
 * through a resource scope, and all of this runs on the thread that created the card.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.dialogs.FactionCardHandle
import calvavo.api.dialogs.FactionCardMountException
import calvavo.api.dialogs.FactionCardOwner
import calvavo.api.dialogs.FactionEntry
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.ui.input.UiSurfacePart

/**
 * Acts as the panel's plugin, so the panel calls back into advance and cancelInput on the same
 * object that owns it.
 */
internal class MountedFactionCard private constructor(
    private val host: UIPanelAPI,
    owner: FactionCardOwner,
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    /**
     * Set to null at the start of close, so a null owner marks a card that is retired or retiring
     * even while closed is still false.
     */
    private var owner: FactionCardOwner? = owner
    private var panel: CustomPanelAPI? = null
    private var closed = false
    private var closing = false
    /**
     * True while mount or update is running binding code; it keeps qualified false and makes close
     * refuse to run.
     */
    private var preparing = false
    private var inputsClosed = false
    private var binding: ItemCardBinding? = null
    /**
     * Captures the creating thread; update returns WRONG_THREAD from any other thread, and close
     * throws.
     */
    private val thread = Thread.currentThread()
    private val resources = UiResourceScope().apply {
        own("panel") {
            // The panel is only unmounted after input cleanup has run and the binding is released,
            // whatever order the scope runs these in.
            check(inputsClosed && binding == null) { "faction_card_input_cleanup_pending" }
            panel?.let { NativePanelTree.unmount(host, it) }
        }
        own("input") {
            panel?.let(NativePanelTree::cancelInputs)
            inputsClosed = true
        }
        own("binding") {
            binding?.close()
            binding = null
        }
    }

    /**
     * Called between mount steps so that an owner going inactive partway through aborts the mount,
     * which then goes through its cleanup path.
     */
    private fun current() {
        check(!closed && owner?.isContentActive() == true) {
            "faction_card_preparation_retired"
        }
    }

    /**
     * Exceptions from the owner or the panel-tree query count as not qualified rather than
     * escaping into the binding.
     */
    private fun qualified(): Boolean =
        !preparing && !closed && runCatching {
            owner?.isContentActive() == true &&
                owner?.inputAdmission() == UiInputAdmission.ALLOWED &&
                panel?.let { NativePanelTree.isMountedUnder(host, it) } == true
        }.getOrDefault(false)

    private fun deliver(id: String) {
        if (!qualified()) return
        // If the owner's callback throws, the card closes itself and logs the failure, and the
        // exception is not passed on to the caller.
        runCatching { owner?.selected(id) }.onFailure {
            runCatching { close() }
            RFDebugLog.diagnostic(
                "faction_selection",
                "faction",
                RFDebugLog.lifecycle(this, "faction"),
                "card",
                "callback",
                "failure",
                "owner_failed",
            )
        }
    }

    /**
     * Polls the owner every frame; once isContentActive is false or throws, the card closes. A
     * failed close leaves owner null, so later frames skip it and only an explicit close retries.
     */
    override fun advance(amount: Float) {
        if (!closed && owner != null && !runCatching { owner?.isContentActive() ?: false }.getOrDefault(false)) {
            runCatching(::close).onFailure {
                RFDebugLog.diagnostic(
                    "faction_selection",
                    "faction",
                    RFDebugLog.lifecycle(this, "faction"),
                    "card",
                    "cleanup",
                    "failure",
                    "detach_unresolved",
                    mapOf("retryBoundary" to "EXPLICIT_CLOSE"),
                )
            }
        }
    }

    /**
     * Ignored while close is already running, so a cancel arriving during cleanup does not trip
     * the closing check.
     */
    override fun cancelInput() {
        if (!closing) close()
    }

    fun update(entry: FactionEntry, selected: Boolean, revision: Long): UiUpdateStatus {
        if (Thread.currentThread() !== thread) return UiUpdateStatus.WRONG_THREAD
        if (closed || owner == null) return UiUpdateStatus.CLOSED
        require(revision >= 0)
        // A nested update from inside the binding is rejected instead of running over the first
        // one.
        check(!preparing) { "faction_card_reentrant_update" }
        return try {
            preparing = true
            try {
                val result = binding?.update(FactionCardControl.card(entry, selected), revision)
                    ?: UiUpdateStatus.CLOSED
                // Catches a close that was attempted during the binding update. It failed on the
                // preparing check but had already cleared owner.
                check(owner != null && !closed) { "faction_card_update_retired" }
                result
            } finally {
                preparing = false
            }
        } catch (error: Throwable) {
            // Failures with a live owner propagate; once the owner is gone the card retires itself.
            if (owner != null) throw error
            // With preparing now false, this retries the close that was refused mid-update. The
            // card reports FAILED instead of throwing.
            runCatching(::close).onFailure { if (it !== error) error.addSuppressed(it) }
            RFDebugLog.diagnostic(
                "faction_selection",
                "faction",
                RFDebugLog.lifecycle(this, "faction"),
                "card",
                "update",
                "failure",
                "update_retired",
                mapOf(
                    "pendingResources" to resources.pendingKeys,
                    "errorType" to error.javaClass.simpleName,
                ),
            )
            UiUpdateStatus.FAILED
        }
    }

    fun close() {
        check(Thread.currentThread() === thread)
        if (closed) return
        check(!closing) { "faction_card_cleanup_pending" }
        // Cleared before the preparing check, so even a refused close retires the owner and
        // update's catch block can finish the job.
        owner = null
        check(!preparing) { "faction_card_preparation_pending" }
        closing = true
        try {
            // If a resource cleanup throws, closed stays false and closing is reset by the finally
            // block, so close can be called again.
            resources.close()
            panel = null
            closed = true
            RFDebugLog.diagnostic(
                "faction_selection",
                "faction",
                RFDebugLog.lifecycle(this, "faction"),
                "card",
                "closed",
                "success",
            )
        } finally {
            closing = false
        }
    }

    companion object {
        fun mount(
            host: UIPanelAPI,
            budget: UiBudget,
            entry: FactionEntry,
            selected: Boolean,
            owner: FactionCardOwner,
        ): FactionCardHandle {
            // The budget rectangle must fit inside the host. For example, host width 400 with x
            // 300 and width 120 gives 420, which is rejected.
            require(owner.isContentActive() && budget.x + budget.width <= host.position.width &&
                budget.y + budget.height <= host.position.height)
            val driver = MountedFactionCard(host, owner)
            // Stays set for the whole setup so that selections delivered before the panel is
            // attached are dropped by qualified.
            driver.preparing = true
            try {
                val created = Global.getSettings().createCustom(budget.width, budget.height, driver)
                driver.panel = created
                driver.current()
                val binding = ItemCardBinding(
                    parent = created,
                    cell = LayoutRect(0f, 0f, budget.width, budget.height),
                    canInteract = driver::qualified,
                    contentActive = { !driver.closed && driver.owner?.isContentActive() == true },
                    retain = { driver.binding = it },
                    action = driver::deliver,
                )
                driver.binding = binding
                driver.current()
                // The first card is applied at revision 0 and must be APPLIED; any other status
                // aborts the mount.
                check(
                    binding.update(
                        FactionCardControl.card(entry, selected),
                        0L,
                    ) == UiUpdateStatus.APPLIED,
                )
                driver.current()
                host.addComponent(created).inTL(budget.x, budget.y)
                driver.current()
                // Confirms that addComponent really placed the panel directly under the host
                // before the handle is returned.
                check(NativePanelTree.isDirectChild(host, created)) {
                    "faction_card_mount_unavailable"
                }
                driver.current()
                driver.preparing = false
                RFDebugLog.diagnostic(
                    "faction_selection",
                    "faction",
                    RFDebugLog.lifecycle(driver, "faction"),
                    "card",
                    "mounted",
                    "success",
                )
                return FactionCardHandle.create(driver)
            } catch (error: Throwable) {
                // Cleared first because close refuses to run while preparing is set.
                driver.preparing = false
                // Cleanup that fails is recorded on the original error. The caller then gets the
                // original error together with a handle, so it can retry close.
                val cleanup = runCatching(driver::close).exceptionOrNull()
                if (cleanup != null) {
                    if (cleanup !== error) error.addSuppressed(cleanup)
                    RFDebugLog.diagnostic(
                        "faction_selection",
                        "faction",
                        RFDebugLog.lifecycle(driver, "faction"),
                        "card",
                        "cleanup",
                        "failure",
                        "mount_cleanup_unresolved",
                        mapOf(
                            "pendingResources" to driver.resources.pendingKeys,
                            "errorType" to cleanup.javaClass.simpleName,
                            "retryBoundary" to "EXPLICIT_CLOSE",
                        ),
                    )
                    throw FactionCardMountException(FactionCardHandle.create(driver), error)
                }
                // When cleanup succeeded, nothing is left to release and the original error
                // propagates unchanged.
                throw error
            }
        }
    }
}
