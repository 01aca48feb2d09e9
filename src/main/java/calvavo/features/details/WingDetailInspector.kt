/*
 * Builds a hover-driven detail overlay for the fighter wing picker, but only when the detail mode
 * is not DISABLED. contribute gathers every picker entry that has both a UI component and a wing
 * spec, plus the mounted-wing components of the installed wing, and drops duplicates by identity.
 * It then registers a page port whose builder creates an InspectorPlugin, covers the port with its
 * panel and ties input cancellation to the port's cleanup. On each acquisition the plugin reads
 * the shared CtrlState mouse position, picks the hovered wing, claims the target and rebuilds a
 * scrollable detail page from a WingDetailExtractor snapshot.
 */
package calvavo.features.details

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativePicker
import calvavo.features.picker.PickerPageAssembly
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePresentationOwner
import calvavo.game.ui.bottom
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.style.UiPalette

/** Attaches the hover-driven wing detail overlay to the fighter picker page. */
internal object WingDetailInspector {

    /**
     * Attaches the overlay to page for the given picker frame; installedSpec and carrier are
     * optional and only add mounted targets and live carrier data.
     */
    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        bounds: LayoutRect,
        installedSpec: FighterWingSpecAPI?,
        carrier: ShipAPI?,
        sidebarSurface: () -> NativePresentationOwner?,
    ) {
        val mode = RefitSettings.weaponDetailMode
        if (mode == DetailActivationMode.DISABLED) return
        // Entries lacking either a UIComponentAPI component or a spec are dropped, so every pair
        // holds both.
        val targets = NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
            .mapNotNull { entry -> (entry.component as? UIComponentAPI)?.let { item -> entry.spec?.let { spec -> item to spec } } }.toMutableList()
        // Mounted components are appended after the list entries, so list entries come first in
        // the identity filter below.
        installedSpec?.let { spec ->
            NativePicker.mountedWingComponents(frame, spec).forEach { targets += it to spec }
        }
        // Deduplicate by component identity, not equality.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // Set.add returns false for a component already seen, so only its first pair survives; a
        // component found both in the list and among the mounted ones keeps the list entry's spec.
        val distinctTargets = targets.filter { seen.add(it.first) }
        // With no targets nothing is mounted at all; the diagnostic is written only when UI dumps
        // are on.
        if (distinctTargets.isEmpty()) {
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic(
                    feature = "picker_details",
                    panel = "wing",
                    lifecycle = RFDebugLog.lifecycle(frame.dialog, "wing"),
                    target = "details",
                    phase = "attach",
                    status = "skipped",
                    reason = "detail_targets_empty",
                    fields = emptyMap()
                )
            }
            return
        }

        val portKey = "picker.wing.details"
        // These are the objects and sizes the builder below closes over: the frame, each target
        // component and spec, the installed spec, the carrier, the mode and the overlay
        // dimensions.
        val assemblyInputs = PickerPageAssembly.ContentInputs(
            objects = listOf(frame.inner, frame.list) +
                distinctTargets.flatMap { (component, spec) -> listOf(component, spec) } +
                listOfNotNull(installedSpec, carrier),
            values = listOf(mode, frame.headerHeight, bounds.width, bounds.height)
        )
        page.innerPort(portKey, frame.inner, bounds, assemblyInputs) {
            val context = this
            val qualified = context::acceptsInput
            // canInteract and contentActive are function references, so they are checked again
            // each time the plugin calls them rather than fixed at build time.
            val plugin = InspectorPlugin(
                frame = frame,
                targets = distinctTargets,
                installedSpec = installedSpec,
                carrier = carrier,
                sidebarSurface = sidebarSurface,
                width = bounds.width,
                height = bounds.height,
                mode = mode,
                canInteract = qualified,
                contentActive = context::isContentActive,
            )
            val overlay = Global.getSettings().createCustom(bounds.width, bounds.height, plugin)
            // The plugin is needed to create the panel, so the panel can only be handed back to it
            // afterwards.
            plugin.panel = overlay
            // Ties plugin.cancelInput to the port's deferred cleanup, so pending overlay input is
            // cancelled when the port context is torn down.
            context.deferCleanup(
                key = "detail-shell-input",
                resource = object : AutoCloseable {
                    override fun close() {
                        plugin.cancelInput()
                    }
                }
            )
            // Placed at the top-left at full bounds size, so the overlay covers the whole port.
            context.surface.addComponent(overlay).inTL(0f, 0f)
            val fragment = plugin.prepareFragment(context)
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic(
                    feature = "picker_details",
                    panel = "wing",
                    lifecycle = RFDebugLog.lifecycle(frame.dialog, "wing"),
                    target = "details",
                    phase = "mount",
                    status = "success",
                    fields = mapOf(
                        "assembly" to "shared-ui-tree",
                        "portKey" to portKey,
                        "mode" to mode.name,
                        "width" to bounds.width,
                        "height" to bounds.height,
                        "inputOwner" to "page-port",
                        "qualified" to qualified(),
                        "innerAssembly" to "page-fragment",
                        "nativeDriver" to false,
                        "closeInputOwner" to "parent-lease",
                        "resumeAltPolicy" to "current-revision",
                        "closeSlot" to (mode == DetailActivationMode.TOGGLE_ALT)
                    )
                )
            }
            // The prepared fragment is the builder's result handed back to the page port.
            fragment
        }
    }

    /**
     * Overlay plugin for wing targets; PickerDetailOverlay supplies claiming, paging and miss
     * handling, and this class picks the wing and builds its page.
     */
    private class InspectorPlugin(
        private val frame: NativePicker.Frame,
        private val targets: List<Pair<UIComponentAPI, FighterWingSpecAPI>>,
        private val installedSpec: FighterWingSpecAPI?,
        private val carrier: ShipAPI?,
        sidebarSurface: () -> NativePresentationOwner?,
        width: Float,
        height: Float,
        mode: DetailActivationMode,
        canInteract: () -> Boolean,
        contentActive: () -> Boolean,
    ) : PickerDetailOverlay(
        frame = frame,
        kind = "wing",
        sidebar = sidebarSurface,
        width = width,
        height = height,
        mode = mode,
        canInteract = canInteract,
        contentActive = contentActive,
    ) {

        override fun acquireTarget(): Boolean {
            // Non-finite mouse coordinates skip the component test. Among containing components
            // the smallest area wins, so a 200x40 row inside a 400x300 panel is chosen over the
            // panel.
            val componentTarget = if (CtrlState.mouseX.isFinite() && CtrlState.mouseY.isFinite())
                targets.filter { it.first.contains(CtrlState.mouseX, CtrlState.mouseY) }
                    .minByOrNull { it.first.width * it.first.height }
            else null
            // The mounted header only counts when a wing is installed.
            val headerHit = installedSpec != null &&
                NativePicker.containsMountedHeader(frame, CtrlState.mouseX, CtrlState.mouseY)
            // A component hit takes priority over a header hit; the header case pairs a null
            // component with the installed spec, and only the spec is used later.
            val hovered = componentTarget ?: installedSpec?.takeIf { headerHit }?.let { null to it }
            if (RefitSettings.dumpUiDiagnostics) {
                // Logs at most 24 hits to keep each event bounded.
                val componentHits = targets.filter {
                    it.first.contains(CtrlState.mouseX, CtrlState.mouseY)
                }.take(24).map { (component, spec) ->
                    mapOf(
                        "wing" to runCatching { spec.id }.getOrNull(),
                        "bounds" to "(${component.left},${component.bottom}) ${component.width}x${component.height}",
                        "class" to component.javaClass.name
                    )
                }
                RFDebugLog.event(
                    "picker_details",
                    "wing_target",
                    linkedMapOf(
                        "revision" to CtrlState.altPressRevision,
                        "mouse" to mapOf(
                            "x" to CtrlState.mouseX,
                            "y" to CtrlState.mouseY,
                        ),
                        "installedWing" to runCatching { installedSpec?.id }.getOrNull(),
                        "targetCount" to targets.size + if (installedSpec != null) 1 else 0,
                        "headerHeight" to frame.headerHeight,
                        "headerHit" to headerHit,
                        "hits" to componentHits,
                    )
                )
            }
            if (hovered == null) return targetMiss("detail_target_missed")
            // If the claim fails, the page is not rebuilt and the acquisition reports false.
            if (!claimTarget()) return false
            rebuild(hovered.second)
            return true
        }

        /**
         * Builds a fresh page inside the host's size and swaps it in only after rendering
         * succeeds.
         */
        private fun rebuild(spec: FighterWingSpecAPI) {
            preparePage {
                val host = contentHost()
                val replacement = createPage()
                val content = NativeControls.detailScrollContent(
                    replacement, host.width, host.height
                )
                val tip = content.element
                // Live carrier data is passed only when spec is the installed wing; if reading
                // either id throws, the result defaults to false and no carrier is used.
                val liveCarrier = carrier?.takeIf { runCatching { installedSpec?.id == spec.id }.getOrDefault(false) }
                val snapshot = WingDetailExtractor.extract(spec, liveCarrier)
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.event(
                        "alt_details",
                        "theme_applied",
                        linkedMapOf("panel" to "wing") + UiPalette.detailDiagnosticFields()
                    )
                }
                WingDetailView.render(tip, snapshot, content.contentWidth)
                NativeControls.attach(replacement, content)
                // A blank wing id throws after rendering but before replacePage, so this
                // replacement page is never swapped in.
                if (snapshot.wingId.isBlank()) error("detail_target_id_unavailable")
                replacePage(replacement)
            }
        }
    }
}
