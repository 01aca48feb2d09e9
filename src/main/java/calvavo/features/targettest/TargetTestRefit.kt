/*
 * Runs the target test from the refit screen. The weapon picker's detail page and an installed
 * weapon's detail page open the setup dialog (requestPicker, openInstalled, requestInstalled); the
 * dialog is hosted on the refit screen and driven every refit frame (update). Start presses the
 * game's own "Run simulation" button; the combat plugin Entry, run by the game in every combat,
 * adds TargetTestCombat to the simulation; back on the refit screen reconcileSession reads the
 * return ticket and reopens the dialog with the result or the failure, and closing it reopens the
 * picker slot the test came from.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppState
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.PickerIntegration
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeRefitSimulator
import calvavo.game.ui.NativeTargetTestPicker
import calvavo.ui.layout.GameWindowLayout
import java.lang.ref.WeakReference

object TargetTestRefit {
    /** What a launched run hands back to the refit screen. */
    internal class ReturnTicket(
        val plan: TargetTestSelection.Confirmed,
        val draft: TargetTestComparison,
        val binding: NativeRefitSimulator.Binding,
        val slot: NativeTargetTestPicker.Slot?,
        val origin: AppState,
        val returnStateId: String,
    ) {
        var result: TargetTestComparisonResult? = null
        var failure: String? = null
        val gate = TargetTestReturnGate()
    }

    /** An open setup or report dialog and the refit tab it stands on. */
    private class Session(
        val draft: TargetTestComparison,
        val dialog: TargetTestRefitDialog,
        val tab: UIPanelAPI,
        val binding: NativeRefitSimulator.Binding,
        val slot: NativeTargetTestPicker.Slot?,
        val plan: TargetTestSelection.Confirmed?,
    ) {
        var host: CustomPanelAPI? = null
    }

    private var session: Session? = null
    private var requested: (() -> Unit)? = null
    /** Launched and waiting for the simulation's combat to start. */
    private var armed: ReturnTicket? = null
    /** Launched and waiting for the return to the refit screen. */
    private var ticket: ReturnTicket? = null
    /** Returned and waiting for a refit frame to show the report. */
    private var returned: ReturnTicket? = null
    private var lastTab: WeakReference<UIPanelAPI>? = null

    fun reset() {
        closeSession()
        requested = null
        armed = null
        ticket = null
        returned = null
        lastTab = null
        TargetTestWeaponBrowser.resetMemory()
        TargetTestWeapons.reset()
    }

    fun observe(event: String, fields: Map<String, Any?>) {
        RFDebugLog.event("target-test", event, fields + ("origin" to "refit"))
    }

    private fun refitTab(root: UIPanelAPI): UIPanelAPI? =
        NativePanelTree.descendants(root, 16, NativePanelTree::discoveryBoundary).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "getRefitPanel", 0).size == 1 &&
                GameAccess.getMethodsMatching(panel, "getFleetList", 0).size == 1
        }

    private val idle: Boolean get() = session == null && armed == null && ticket == null && returned == null

    fun pickerAvailable(dialog: UIPanelAPI): Boolean = idle && runCatching {
        val tab = checkNotNull(lastTab?.get())
        NativeTargetTestPicker.capture(dialog, NativeRefitSimulator.resolve(tab))
    }.isSuccess

    fun pairSupported(dialog: UIPanelAPI, weaponId: String): Boolean {
        if (TargetTestWeapons.sample(weaponId) == null) return false
        val installed = runCatching {
            val binding = NativeRefitSimulator.resolve(checkNotNull(lastTab?.get()))
            binding.variant.getWeaponId(NativeTargetTestPicker.capture(dialog, binding).id)
        }.getOrNull()
        return installed == null || installed == weaponId || TargetTestWeapons.sample(installed) != null
    }

    fun requestPicker(dialog: UIPanelAPI, weaponId: String) {
        if (!pickerAvailable(dialog)) return
        val tab = checkNotNull(lastTab?.get())
        val binding = NativeRefitSimulator.resolve(tab)
        val slot = NativeTargetTestPicker.capture(dialog, binding)
        val installed = binding.variant.getWeaponId(slot.id)
        val draft = TargetTestComparison()
        draft.capture(weaponId, installed)
        draft.theory = TargetTestTheory.capture(draft.a, draft.b.takeUnless { draft.single })
        draft.captureMount(binding.variant.getSlot(slot.id)?.let(TargetTestMount::capture))
        PickerIntegration.rememberTargetTestBrowse(dialog)
        NativeTargetTestPicker.cancel(dialog)
        observe("picker-entry", mapOf("weapon" to weaponId, "installed" to installed, "slot" to slot.id))
        open(draft, tab, binding, slot)
    }

    fun installedAvailable(tab: UIPanelAPI, slotId: String, weaponId: String): Boolean = idle &&
        TargetTestWeapons.sample(weaponId) != null &&
        runCatching { NativeRefitSimulator.resolve(tab).variant.getWeaponId(slotId) == weaponId }.getOrDefault(false)

    fun openInstalled(tab: UIPanelAPI, slotId: String, weaponId: String) {
        if (!installedAvailable(tab, slotId, weaponId)) return
        val binding = NativeRefitSimulator.resolve(tab)
        val draft = TargetTestComparison()
        draft.captureSingle(weaponId)
        draft.theory = TargetTestTheory.capture(draft.a, draft.b.takeUnless { draft.single })
        draft.captureMount(binding.variant.getSlot(slotId)?.let(TargetTestMount::capture))
        observe("installed-entry", mapOf("weapon" to weaponId, "slot" to slotId))
        open(draft, tab, binding, null)
    }

    /** The detail page closes first; the dialog opens on the next refit frame. */
    fun requestInstalled(tab: UIPanelAPI, slotId: String, weaponId: String) {
        requested = { openInstalled(tab, slotId, weaponId) }
    }

    private fun open(
        draft: TargetTestComparison,
        tab: UIPanelAPI,
        binding: NativeRefitSimulator.Binding,
        slot: NativeTargetTestPicker.Slot?,
        result: TargetTestComparisonResult? = null,
        error: String? = null,
        plan: TargetTestSelection.Confirmed? = null,
    ) {
        closeSession()
        // The host panel is the dialog's input surface: the modal cover over the refit tab.
        val window = GameWindowLayout.resolve(Global.getSettings())
        val plugin = Host()
        val host = Global.getSettings().createCustom(window.width, window.height, plugin)
        tab.addComponent(host).inTL(0f, 0f)
        val dialog = TargetTestRefitDialog(draft, result, error, plan != null, host, observe = ::observe)
        val opened = Session(draft, dialog, tab, binding, slot, plan)
        opened.host = host
        plugin.owner = opened
        session = opened
    }

    private fun closeSession() {
        val open = session ?: return
        session = null
        try {
            open.dialog.close()
        } finally {
            open.host?.let { open.tab.removeComponent(it) }
        }
    }

    /** Drives the open dialog from the host panel it stands in. */
    private class Host : BaseCustomUIPanelPlugin() {
        var owner: Session? = null

        override fun advance(amount: Float) {
            val owner = owner ?: return
            if (session !== owner) return
            owner.dialog.prepare()
            when (owner.dialog.advance(amount)) {
                TargetTestRefitDialog.Action.START -> launch(owner, owner.draft.confirm())
                TargetTestRefitDialog.Action.REPEAT -> launch(owner, owner.plan)
                TargetTestRefitDialog.Action.SETUP -> {
                    owner.plan?.let(owner.draft::restore)
                    open(owner.draft, owner.tab, owner.binding, owner.slot)
                }
                TargetTestRefitDialog.Action.CLOSE -> {
                    closeSession()
                    reopenPicker(owner)
                }
                null -> Unit
            }
        }

        override fun processInput(events: MutableList<InputEventAPI>) {
            val owner = owner ?: return
            if (session === owner) owner.dialog.processInput(events)
        }

        override fun render(alphaMult: Float) {
            val owner = owner ?: return
            if (session === owner) owner.dialog.render()
        }
    }

    private fun reopenPicker(owner: Session) {
        val slot = owner.slot ?: return
        runCatching {
            val binding = NativeRefitSimulator.resolve(owner.tab)
            if (slot.belongsTo(binding)) slot.reopen(binding)
        }.onFailure { observe("picker-restore-failed", mapOf("reason" to it.message)) }
    }

    private fun launch(owner: Session, plan: TargetTestSelection.Confirmed?) {
        if (plan == null) return
        val next = try {
            NativeRefitSimulator.preflight()
            plan.samples.forEach(TargetTestWeapons::validateInstallation)
            val binding = NativeRefitSimulator.resolve(owner.tab)
            ReturnTicket(plan, owner.draft, binding, owner.slot, NativeRefitSimulator.currentNativeState(), NativeRefitSimulator.currentStateId())
        } catch (error: Exception) {
            observe("failed", mapOf("stage" to "launch", "reason" to error.message))
            open(owner.draft, owner.tab, owner.binding, owner.slot, error = error.message ?: error.javaClass.simpleName, plan = owner.plan)
            return
        }
        closeSession()
        armed = next
        ticket = next
        try {
            next.binding.launch()
            observe("launch", mapOf("samples" to plan.samples.map { it.weaponId }, "return" to next.returnStateId))
        } catch (error: Exception) {
            armed = null
            ticket = null
            observe("failed", mapOf("stage" to "launch", "reason" to error.message))
            open(owner.draft, owner.tab, next.binding, owner.slot, error = error.message ?: error.javaClass.simpleName, plan = plan)
        }
    }

    /** Finishes a launched run once the game is back on the screen it left from. */
    fun reconcileSession() {
        val current = ticket ?: return
        val sameOrigin = runCatching { NativeRefitSimulator.currentNativeState() === current.origin }.getOrDefault(false)
        val failedLaunch = current.gate.canReleaseFailedLaunch(runCatching { NativeRefitSimulator.transitionRequested(current.origin) }.getOrNull())
        if (!current.gate.canReturn(sameOrigin) && !failedLaunch) return
        ticket = null
        armed = null
        if (failedLaunch && current.result == null && current.failure == null) current.failure = "simulation_not_started"
        returned = current
        observe("session-returned", mapOf("result" to (current.result != null), "failure" to current.failure))
    }

    fun update(root: UIPanelAPI, campaign: Boolean) {
        val tab = refitTab(root) ?: return
        lastTab = WeakReference(tab)
        requested?.let { request ->
            requested = null
            request()
        }
        returned?.let { back ->
            returned = null
            val binding = runCatching { NativeRefitSimulator.resolve(tab) }.getOrDefault(back.binding)
            open(back.draft, tab, binding, back.slot, back.result, back.failure, back.plan)
        }
        // A dialog whose tab left the screen is closed with it.
        session?.takeIf { it.tab !== tab }?.let {
            closeSession()
        }
    }

    /**
     * Registered with the game as a combat plugin, so it runs in every combat: in the simulation a
     * launched test waits for, it prepares the engine and adds the test's combat plugin, then
     * removes itself.
     */
    class Entry : BaseEveryFrameCombatPlugin() {
        private var engine: CombatEngineAPI? = null

        override fun init(engine: CombatEngineAPI) {
            this.engine = engine
        }

        override fun advance(amount: Float, events: List<InputEventAPI>?) {
            val combat = engine ?: return
            engine = null
            val launched = armed
            if (launched != null && combat.isSimulation) {
                armed = null
                try {
                    NativeRefitSimulator.prepare(combat)
                    launched.gate.entered()
                    combat.addPlugin(
                        TargetTestCombat(
                            launched.plan,
                            EntryAdvanceCombatSuccess(launched),
                            EntryAdvanceCombatFailure(launched),
                            EntryAdvanceCombatExit(launched.returnStateId),
                        )
                    )
                    observe("combat-attached", mapOf("samples" to launched.plan.samples.size))
                } catch (error: Exception) {
                    EntryAdvanceCombatFailure(launched)(error.message ?: error.javaClass.simpleName)
                    observe("failed", mapOf("stage" to "combat-entry", "reason" to error.message))
                }
            }
            combat.removePlugin(this)
        }
    }
}
