/*
 * Manages custom panels for hull mod source content, giving each a resource scope, a qualification
 * flag and a deferred action plugin. prepare builds a panel and registers it before fill runs. If
 * creating or filling fails, it rolls back the panel's scopes. discard and replace close those
 * scopes and drop a panel's entry only once closing succeeds. Enable, deactivate and reactivate
 * fan out to every registered panel's actions, rows and nested child contents, so nested instances
 * form a tree.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiTreeHandle
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.parent
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.DeferredUiActions
import java.util.IdentityHashMap

internal class HullModSourceContent(
    val contentActive: () -> Boolean,
    private val retain: (UiResourceScope) -> Unit,
) : UiContentLease {
    override val contentHeight: Float = 0f
    private data class Content(
        val scope: UiResourceScope,
        val qualified: () -> Boolean,
        val actions: DeferredUiActions,
        val children: MutableList<HullModSourceContent> = mutableListOf(),
        val rows: MutableList<UiTreeHandle> = mutableListOf(),
    )

    /**
     * Keyed by panel reference rather than equals, so two equal-looking panels never share an
     * entry.
     */
    private val contents = IdentityHashMap<CustomPanelAPI, Content>()
    private var commandAdmission: () -> Boolean = { true }
    private var childId = 0L

    /**
     * Contents whose scope is retired are skipped. Each live content contributes its actions
     * first, then its rows, then its child contents.
     */
    private fun participants(): List<UiContentLease> = contents.values.toList()
        .filterNot { it.scope.isRetired }
        .flatMap { listOf(it.actions) + it.rows + it.children }

    override fun setEnabled(value: Boolean) = UiContentLease.group(0f, participants()).setEnabled(value)

    override fun deactivate() = UiContentLease.group(0f, participants()).deactivate()

    override fun close() {
        // Every panel is discarded even when an earlier one throws. The first failure is rethrown
        // with the others suppressed, and entries whose scope stayed open remain registered.
        val failures = contents.keys.toList().mapNotNull { runCatching { discard(it) }.exceptionOrNull() }
        failures.firstOrNull()?.let { first ->
            failures.drop(1).filter { it !== first }.forEach(first::addSuppressed)
            throw first
        }
    }

    override fun reactivate() {
        // Only panels whose qualification still holds are reactivated. This filter differs from
        // the retired-scope filter used by setEnabled and deactivate.
        contents.values.toList().filter { it.qualified() }.forEach {
            UiContentLease.group(0f, listOf(it.actions) + it.rows + it.children).reactivate()
        }
    }

    fun restrictCommands(admitted: () -> Boolean) {
        val previous = commandAdmission
        // Predicates accumulate with AND and are never removed; after two calls, a command needs
        // the default and both added predicates to return true.
        commandAdmission = { previous() && admitted() }
    }

    fun canSubmit(panel: CustomPanelAPI): Boolean =
        isAvailable(panel) && commandAdmission()

    fun isAvailable(panel: CustomPanelAPI): Boolean =
        contents[panel]?.qualified?.invoke() == true

    fun retainChildContent(parent: CustomPanelAPI, child: HullModSourceContent) {
        contents[parent]?.children?.add(child) ?: error("hullmod_source_not_owned")
    }

    fun retainRows(parent: CustomPanelAPI, rows: UiTreeHandle) {
        contents[parent]?.rows?.add(rows) ?: error("hullmod_source_not_owned")
    }

    fun discardPending(): Unit = contents.values.toList().forEach { content ->
        content.actions.discardPending()
        content.children.toList().forEach { it.discardPending() }
    }

    fun retainChild(parent: CustomPanelAPI, child: UiResourceScope) {
        val owner = contents[parent]?.scope
        // An unknown panel or a closed owner sends the child to the outer retain callback, and so
        // does an IllegalStateException from own. The counter numbers keys content-1, content-2
        // and so on across all panels.
        if (owner == null || owner.isClosed) retain(child)
        else try {
            owner.own("content-${++childId}", child::retire, child::close)
        } catch (e: IllegalStateException) {
            retain(child)
        }
    }

    private fun cleanupPending(scope: UiResourceScope) {
        RFDebugLog.diagnostic(
            "hullmod_source_selection", "hullmod", null,
            "source_content", "cleanup", "failure", "source_content_cleanup_pending",
            mapOf("steps" to scope.pendingKeys),
        )
    }

    fun prepare(
        width: Float,
        height: Float,
        fill: (CustomPanelAPI, DeferredUiActions) -> Unit,
    ): CustomPanelAPI {
        if (!contentActive()) error("hullmod_source_owner_retired")
        val scope = UiResourceScope()
        var available = true
        // Retiring the scope sets available to false, which makes the actions, isAvailable and the
        // checks after creation and fill all treat the panel as gone.
        scope.own("qualification", { available = false }, {})
        retain(scope)
        val actions = DeferredUiActions { available && contentActive() }
        // The lambda reads commandAdmission at call time, so later restrictCommands calls also
        // bind panels that already exist.
        actions.restrictCommands { commandAdmission() }
        scope.own("commands", actions::cancelInput, actions::cancelInput)
        var panelScope = scope
        try {
            val panel = Global.getSettings().createCustom(width, height, actions as CustomUIPanelPlugin)
            // If the scope retired or closed during createCustom, root and input cleanup go to a
            // fresh retained scope so they still run. The check below then throws into the
            // rollback.
            if (!available || scope.isClosed) {
                panelScope = UiResourceScope()
                retain(panelScope)
            }
            panelScope.own(
                "root",
                release = { panel.parent?.let { NativePanelTree.unmount(it, panel) } },
            )
            panelScope.own("inputs", release = { NativePanelTree.cancelInputs(panel) })
            if (!available || !contentActive())
                error("hullmod_source_returned_after_retirement")
            // Publish ownership before user content can mount.
            contents[panel] = Content(scope, { available && contentActive() }, actions)
            fill(panel, actions)
            if (!available || !contentActive())
                error("hullmod_source_filled_after_retirement")
            return panel
        } catch (failure: Throwable) {
            // distinct prevents closing the same scope twice when panelScope is scope. Close
            // errors are attached to the original failure, and any scope left with pending steps
            // is logged.
            listOf(panelScope, scope).distinct().forEach { owner ->
                try {
                    owner.close()
                } catch (close: Throwable) {
                    if (close !== failure) failure.addSuppressed(close)
                    cleanupPending(owner)
                }
            }
            // The entry is removed only if the main scope really closed, so a later discard can
            // retry an open one.
            contents.entries.removeAll { it.value.scope === scope && scope.isClosed }
            throw failure
        }
    }

    fun discard(panel: CustomPanelAPI) {
        val scope = contents[panel]?.scope ?: error("hullmod_source_not_owned")
        try {
            scope.close()
        } catch (failure: Throwable) {
            cleanupPending(scope)
            throw failure
        } finally {
            // If close leaves the scope open, the entry stays so discard can be called again.
            if (scope.isClosed) contents.remove(panel)
        }
    }

    fun replace(previous: CustomPanelAPI?, create: () -> CustomPanelAPI): CustomPanelAPI {
        // The replacement is built first, so previous stays mounted if create throws. If
        // discarding previous fails, the replacement is discarded and the failure propagates.
        val replacement = create()
        return try {
            previous?.let(::discard)
            replacement
        } catch (failure: Throwable) {
            try { discard(replacement) } catch (close: Throwable) { if (close !== failure) failure.addSuppressed(close) }
            throw failure
        }
    }
}
