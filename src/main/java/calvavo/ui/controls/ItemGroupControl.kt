/*
 * Builds a trigger row that opens a popup of ten numbered item-group buttons, plus an optional
 * priority toggle, for one picker. Click handlers never act directly. They only set the pending
 * flags, which the trigger row's after-advance hook consumes in a fixed order to change
 * PickerState, save the priority, and show or dismiss the popup. The popup is a panel covering the
 * whole host, whose Surface plugin consumes clicks over the content and requests a close on left
 * clicks outside it. A weak map keyed by picker keeps at most one open popup per picker.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import lunalib.lunaExtensions.addLunaElement
import calvavo.api.ui.UiContentLease
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePopupPresentation
import calvavo.game.ui.contains
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.search.PickerState
import calvavo.ui.input.CloseActionHost
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.ItemGroupPopupLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

object ItemGroupControl {
    /**
     * NATIVE draws the trigger through row.renderButton. LUNA builds a Luna element whose
     * highlight is refreshed through the trigger's SelectionVisualGroup.
     */
    enum class TriggerStyle { NATIVE, LUNA }

    /**
     * Input plugin of the full-host popup panel. It does nothing once cancelled, and only reacts
     * to input while canInteract holds.
     */
    private class Surface(
        private val canInteract: () -> Boolean,
        private val contentActive: () -> Boolean,
        dismiss: () -> Unit,
    ) : BaseCustomUIPanelPlugin(), UiSurfacePart {
        /**
         * Assigned in show before the popup is added to the host, because processInput hit-tests
         * against it and reading it earlier would throw.
         */
        lateinit var content: CustomPanelAPI
        override val layerPriority = 40
        private var cancelled = false
        /**
         * The close predicate also checks cancelled, so the dismiss callback cannot be requested
         * after cancelInput.
         */
        private val closeAction = CloseActionHost({ !cancelled && canInteract() }, dismiss)

        /**
         * While interactive the close action advances. While content is merely active nothing
         * happens. When both are false, close input is paused.
         */
        override fun advance(amount: Float) {
            if (cancelled) return
            if (canInteract.invoke()) {
                closeAction.advance(amount)
            } else if (!contentActive.invoke()) {
                closeAction.pauseInput()
            }
        }

        fun pauseInput() {
            closeAction.pauseInput()
        }

        override fun cancelInput() {
            cancelled = true
            closeAction.cancelInput()
        }

        /**
         * Each unconsumed event goes to the close action on its own first, and anything it
         * consumes is skipped. A left press outside the content requests a close, and every mouse
         * event inside the content is consumed so it does not reach panels beneath. Other mouse
         * events outside the content pass through.
         */
        override fun processInput(events: List<InputEventAPI>) {
            if (cancelled || !canInteract.invoke()) return
            events.filterNot(InputEventAPI::isConsumed).forEach { event ->
                closeAction.processInput(listOf(event))
                if (event.isConsumed || !event.isMouseEvent) return@forEach
                if (event.isLMBDownEvent && !content.contains(event.x, event.y)) {
                    closeAction.request()
                    event.consume()
                } else if (content.contains(event.x, event.y)) {
                    event.consume()
                }
            }
        }
    }

    /**
     * Maps a picker panel to the dismiss callback of the popup currently open for it. Both the key
     * and the value are weak, so this map alone keeps neither alive.
     */
    private val active = WeakHashMap<UIPanelAPI, WeakReference<() -> Unit>>()

    /** Selecting the group that is already selected clears the selection. */
    fun toggleSelection(current: Int?, selected: Int): Int? = if (current == selected) null else selected

    fun mount(
        parent: UIPanelAPI, host: UIPanelAPI, picker: UIPanelAPI, kind: ItemGroupKind, state: PickerState,
        width: Float, height: Float, triggerStyle: TriggerStyle = TriggerStyle.NATIVE,
        showPriorityInPopup: Boolean = true,
        canInteract: () -> Boolean = { true }, contentActive: () -> Boolean = canInteract, changed: () -> Unit,
    ): FilterRow {
        // popup is non-null from early in show until close. preparingPopup brackets show.
        // cleanupRequested records a close attempted during show. retired is set when the trigger
        // row is cancelled.
        var popup: CustomPanelAPI? = null
        var presentation: NativePopupPresentation? = null
        var preparingPopup = false
        var cleanupRequested = false
        var retired = false
        lateinit var dismiss: () -> Unit
        var pendingToggle = false
        var pendingSelection: Int? = null
        var pendingPriorityToggle = false
        var popupRows = mutableListOf<FilterRow>()

        fun discardPending() {
            pendingToggle = false
            pendingSelection = null
            pendingPriorityToggle = false
        }

        // Used as the trigger row's canInteract. When the row is neither interactive nor
        // content-active, queued clicks are dropped so they cannot fire after it returns.
        fun qualified(): Boolean {
            val active = canInteract.invoke()
            if (!active && !contentActive.invoke()) discardPending()
            return active
        }

        // The trigger stays highlighted while the popup is open or any group is selected.
        fun selected(): Boolean = popup != null || state.selectedItemGroup != null
        val row = FilterRow(parent, width, height, picker, false, canInteract = ::qualified, contentActive = contentActive)
        val triggerGroup = SelectionVisualGroup<Boolean>()
        fun syncTrigger() {
            triggerGroup.sync()
            row.syncSelection()
        }

        // Popup rows and the Surface only accept input once show has finished and the popup is
        // still mounted under host.
        fun popupQualified(): Boolean = !preparingPopup && row.treeQualified() &&
            popup?.takeIf { NativePanelTree.isMountedUnder(host, it) } != null

        fun popupContentActive(): Boolean = !preparingPopup && row.treeContentActive() &&
            popup?.takeIf { NativePanelTree.isMountedUnder(host, it) } != null

        // If called while show is building, it flags cleanupRequested and throws. show's finally
        // block then cancels the row's input instead. Unmount sits in a finally block, so it runs
        // even if cancelling inputs throws. The picker's entry in the map is removed only after
        // the row has retired, and only if that entry still holds this control's dismiss.
        fun close() {
            if (preparingPopup) {
                cleanupRequested = true
                throw IllegalStateException("item_group_popup_preparation_pending")
            }
            val current = popup
            presentation = null
            try {
                current?.run {
                    opacity = 0.0f
                    try {
                        NativePanelTree.cancelInputs(this)
                    } finally {
                        NativePanelTree.unmount(host, this)
                    }
                }
                popup = null
                popupRows.clear()
                cleanupRequested = false
                if (retired && active[picker]?.get() === dismiss) active.remove(picker)
            } finally {
                if (row.treeQualified()) syncTrigger()
            }
        }

        // First dismisses a different popup registered for the same picker, then registers this
        // one and closes any popup it already has. Each check after a creation step aborts with
        // IllegalStateException if the row lost qualification or a close was requested in the
        // meantime.
        fun show() {
            active[picker]?.get()?.takeIf { it !== dismiss }?.invoke()
            active[picker] = WeakReference(dismiss)
            close()
            preparingPopup = true
            try {
            val metrics = ResponsiveMetrics.forScreen(host.width, host.height)
            // For example, a scaled minimum of 24 and a metrics row height of 20 gives 24.
            val minimumRowHeight = metrics.rowHeight.coerceAtLeast(LayoutDefinitions.itemGroupPopupMinRowHeight * metrics.scale)
            val popupGap = LayoutDefinitions.itemGroupPopupButtonGap * metrics.scale
            val popupWidth = NativeControls.constrainTooltipWidth(
                LayoutDefinitions.itemGroupPopupPreferredWidth * metrics.scale,
                host.width,
                metrics.padding,
            )
            // Wide enough for the "0" label plus the reserved button padding, and never narrower
            // than minimumRowHeight.
            val minimumPopupWidth = maxOf(minimumRowHeight, Typography.measure("0", "button") + LayoutDefinitions.buttonLabelReservedWidth)
            val layout = ItemGroupPopupLayout.measure(
                popupWidth, host.height - metrics.padding * 2f, minimumRowHeight, popupGap,
                minimumPopupWidth, showPriorityInPopup,
            )
            // The Surface's dismiss callback only sets pendingToggle. The after-advance hook
            // closes the popup because popup is then non-null.
            val plugin = Surface(::popupQualified, ::popupContentActive) { pendingToggle = true }
            // Sized to the whole host so the Surface can see left clicks anywhere outside the
            // content.
            val nextPopup = Global.getSettings().createCustom(host.width, host.height, plugin)
            // Assigned before the checks below, so a later close finds and unmounts a half-built
            // popup.
            popup = nextPopup
            check(row.treeQualified() && !cleanupRequested) { "item_group_popup_retired" }
            val popupContent = Global.getSettings().createCustom(popupWidth, layout.bounds.height, null)
            check(row.treeQualified() && !cleanupRequested) { "item_group_popup_retired" }
            plugin.content = popupContent
            nextPopup.addComponent(popupContent)
            host.addComponent(nextPopup)
            // Confirms that the host actually holds the popup before it is positioned and
            // presented.
            check(row.treeQualified() && !cleanupRequested && NativePanelTree.isMountedUnder(host, nextPopup)) {
                "item_group_popup_mount_refused"
            }
            nextPopup.position.inTL(0f, 0f)
            // Places the content relative to the trigger row's panel, using the scaled popup gap.
            presentation = NativePopupPresentation(
                row.panel, popupContent, nextPopup, LayoutDefinitions.popupGap * metrics.scale,
                nextPopup, host,
            )

            val popupRow = FilterRow(
                popupContent, popupWidth, layout.bounds.height,
                picker, false, canInteract = ::popupQualified,
            )
            popupRows += popupRow
            // The first full-size row is opaque and sits behind the heading and the cells.
            popupRow.opaque = true
            popupRow.panel.position.inTL(0f, 0f)
            val headingElement = NativeControls.prepareElement(popupContent, layout.heading.width, layout.heading.height)
            NativeControls.heading(headingElement.element, I18n.text("groups.title"))
            headingElement.mount(popupContent, layout.heading.x, layout.heading.y)
            // layout.cells is indexed from zero, so group g uses cell g-1. Group 10 is labelled
            // "0", which keeps every label one digit. Each tooltip shows how many ids the group
            // holds.
            for (group in 1..10) {
                val cell = layout.cells[group - 1]
                val groupRow = FilterRow(
                    popupContent, cell.width, cell.height, picker, false, canInteract = ::popupQualified,
                )
                popupRows += groupRow
                groupRow.panel.position.inTL(cell.x, cell.y)
                val digit = if (group == 10) "0" else group.toString()
                groupRow.renderButton(
                    LayoutRect(0f, 0f, cell.width, cell.height),
                    FilterRow.ButtonSpec(
                        digit, state.selectedItemGroup == group,
                        tooltip = I18n.text("groups.count", "count" to ItemGroups.ids(kind, group).size),
                    ),
                ) { pendingSelection = group }
            }

            // The layout yields a priority cell only when showPriorityInPopup was passed to
            // measure.
            layout.priority?.let { priority ->
                val priorityRow = FilterRow(
                    popupContent, priority.width, priority.height, picker, false,
                    canInteract = ::popupQualified,
                )
                popupRows += priorityRow
                priorityRow.panel.position.inTL(priority.x, priority.y)
                priorityRow.renderButton(
                    LayoutRect(0f, 0f, priority.width, priority.height),
                    FilterRow.ButtonSpec(
                        I18n.text("groups.priority"), state.presentation.groupFirst,
                        tooltip = I18n.text("groups.priorityTooltip"),
                    ),
                ) { pendingPriorityToggle = true }
            }
            check(row.treeQualified() && !cleanupRequested) { "item_group_popup_retired" }
            // Runs after every child exists, so placement and ordering cover the finished content.
            presentation?.updatePlacementAndOrder()
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic(
                    "item_groups", kind.field, RFDebugLog.lifecycle(picker, kind.field), null,
                    phase = "open", status = "success",
                    fields = mapOf("selected" to state.selectedItemGroup, "inputOwner" to "trigger-row",
                        "qualified" to row.treeQualified(), "geometryOwner" to "ItemGroupPopupLayout.UiNodes",
                        "popupHost" to host.javaClass.name, "sameHostAsTrigger" to (parent === host),
                        "surfaceIndex" to host.childrenCopy.indexOfFirst { it === nextPopup },
                        "siblingCount" to host.childrenCopy.size, "layerPriority" to plugin.layerPriority,
                        "bounds" to mapOf("x" to popupContent.position.x, "y" to popupContent.position.y,
                            "width" to popupContent.width, "height" to popupContent.height)),
                )
            }
            } finally {
                preparingPopup = false
                if (cleanupRequested) {
                    row.cancelInput()
                }
            }

        }
        // Earlier closures read this lateinit variable at call time, so it must be set before any
        // of them run. show also compares map entries against this exact instance.
        dismiss = { close() }
        // Marks the control retired so the next close drops the picker's entry from the map, and
        // discards queued clicks.
        row.onCancel = { retired = true; discardPending() }
        row.retainResource("item-group-popup", ::close)
        // Reports zero height because the popup floats over the host. Disabling or deactivating
        // drops queued clicks and pauses the Surface's close input before forwarding to every
        // popup row.
        row.ownContent(object : UiContentLease {
            override val contentHeight: Float = 0f
            override fun setEnabled(value: Boolean) {
                if (!value) {
                    discardPending()
                    (popup?.plugin as? Surface)?.pauseInput()
                }
                UiContentLease.group(0f, popupRows).setEnabled(value)
            }
            override fun deactivate() {
                discardPending()
                (popup?.plugin as? Surface)?.pauseInput()
                UiContentLease.group(0f, popupRows).deactivate()
            }
            override fun reactivate() = UiContentLease.group(0f, popupRows).reactivate()
        })
        if (triggerStyle == TriggerStyle.LUNA) {
            val triggerElement = row.panel.createUIElement(width, height, false)
            val button = LunaTreeStyle.alignRow(triggerElement.addLunaElement(width, height)).also {
                Typography.apply(it.innerElement, "button")
                LunaTreeStyle.fittedText(it, I18n.text("groups.button"), NativeControls.controlTextWidth(width), Misc.getTextColor(), UiPalette.accent())
                it.centerText()
                NativeControls.tooltip(it, I18n.text("groups.tooltip"), LayoutDefinitions.sourceTreeTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
                // The bound highlight follows selected(), and triggerGroup.sync refreshes it
                // through the registered callback.
                LunaTreeStyle.bind(it) { LunaTreeStyle.highlight(selected()) }
            }
            triggerGroup.add(::selected) { selectedValue ->
                LunaTreeStyle.refresh(button) { LunaTreeStyle.highlight(selectedValue) }
            }
            triggerGroup.sync()
            // Only an unconsumed left press queues a toggle, but every click is consumed while the
            // row is qualified so it does not fall through.
            button.onClick { event ->
                if (!row.treeQualified()) return@onClick
                if (!event.isConsumed && event.isLMBDownEvent) pendingToggle = true
                event.consume()
            }
            row.panel.addUIElement(triggerElement).inTL(0f, 0f)
        } else {
            // active = ::selected keeps the native button highlighted while the popup is open, not
            // only while a group is selected.
            row.renderButton(
                LayoutRect(0f, 0f, width, height),
                FilterRow.ButtonSpec(
                    I18n.text("groups.button"), state.selectedItemGroup != null, selectedState = ::selected,
                    tooltip = I18n.text("groups.tooltip"),
                ),
            ) { pendingToggle = true }
        }

        // If the popup is open but no longer qualified, for example unmounted by its host, queued
        // clicks are dropped and nothing runs. selectionChanged is captured before the flags are
        // cleared, so the trigger still resyncs afterwards.
        row.afterAdvance = afterAdvance@{ _ ->
            if (popup != null && !popupQualified()) {
                discardPending()
                return@afterAdvance
            }
            val selectionChanged = pendingSelection != null || pendingPriorityToggle || pendingToggle
            pendingSelection?.let { group ->
                pendingSelection = null
                // Clicking group 4 while 4 is selected gives null, which clears the selection.
                // changed runs, and then the popup closes.
                state.selectedItemGroup = toggleSelection(state.selectedItemGroup, group)
                changed(); dismiss()
            }
            if (pendingPriorityToggle) {
                pendingPriorityToggle = false
                val enabled = !state.presentation.groupFirst
                // The state flips and the popup closes only if saving succeeds. On failure both
                // stay as they were, and only a diagnostic records it.
                val persisted = ItemGroups.setPriority(kind, enabled)
                if (persisted) {
                    state.presentation.groupFirst = enabled
                    dismiss()
                }
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.diagnostic(
                        "item_groups", kind.field, RFDebugLog.lifecycle(picker, kind.field), null,
                        phase = "priority", status = if (persisted) "success" else "failure",
                        reason = if (persisted) null else "write_failed", fields = mapOf("enabled" to enabled),
                    )
                }
                if (persisted) {
                    changed()
                }
            }
            // Opens the popup when it is closed and dismisses it otherwise. This also serves
            // outside clicks sent from the Surface.
            if (pendingToggle) {
                pendingToggle = false
                if (popup == null) {
                    show()
                } else {
                    dismiss()
                }
            }
            if (selectionChanged) syncTrigger()
            // Called every frame while a popup is presented, so it follows the trigger's position.
            presentation?.updatePlacementAndOrder()
        }
        return row
    }
}
