/*
 * Draws a themed overlay over the mounted item's header strip in a native picker dialog and logs
 * one-time diagnostics about it. contribute measures the frame, asks resolveSurfaceBounds for the
 * strip to cover, and registers a content port on the page assembly whose prepare step attaches
 * the overlay and returns its lease. If no usable strip is found, nothing is registered.
 * Diagnostic entries pass through shouldDump, which lets each key through once per dialog and only
 * while UI diagnostics are turned on.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.ComponentDiagnostics
import calvavo.game.ui.contains
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.UiPalette

internal object InstalledItemDecorations {

    /**
     * Pairs a rectangle with a label for how it was found: "measured_header" when no item
     * component was given, or "native_component" when the item's bounds were clipped to the
     * header.
     */
    internal data class SurfaceBounds(
        val source: String,
        val bounds: LayoutRect,
    )

    /**
     * Registers the mounted-item overlay port for one picker kind, or logs a skip and returns
     * without registering anything when resolveSurfaceBounds finds no usable area.
     */
    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        kind: String,
        itemId: String?,
        item: UIComponentAPI?,
        plan: PickerLayoutPlan
    ) {
        val lifecycle = RFDebugLog.lifecycle(frame.dialog, kind)
        val items = frame.projectedInnerBounds(plan)
        val mounted = frame.headerHeight
        /**
         * Null when there is no item component, which makes resolveSurfaceBounds fall back to the
         * whole measured header strip.
         */
        val itemHeight = item?.let { frame.projectedHeaderBounds(plan, it) }

        val surfaceBounds = resolveSurfaceBounds(
            inner = items,
            headerHeight = mounted,
            target = itemHeight
        )
            ?: run {
                // The skip entry is logged at most once per dialog and kind, even if contribute is
                // called again for the same dialog.
                if (shouldDump(frame, "$kind:skipped")) {
                    RFDebugLog.diagnostic(
                        feature = "native_item_theme",
                        panel = kind,
                        lifecycle = lifecycle,
                        target = "mounted_item",
                        phase = "attach",
                        status = "skipped",
                        reason = "header_bounds_unavailable",
                        fields = linkedMapOf(
                            "itemId" to itemId,
                            "colorStyle" to RefitSettings.colorStyle.name,
                            "themeEnabled" to UiPalette.themesNativeItems(),
                            "headerHeight" to frame.headerHeight
                        )
                    )
                }
                return
            }

        val headerBounds = surfaceBounds.bounds
        val minX = headerBounds.x
        val minY = headerBounds.y
        val maxX = headerBounds.x + headerBounds.width
        val maxY = headerBounds.y + headerBounds.height
        /**
         * The port key includes kind, so each picker kind has its own mounted overlay port.
         */
        val portKey = "picker.$kind.mounted"
        /**
         * Example: a dialog with left 100 and top 700 and a header whose minX is 150 and maxY is
         * 650 gives a port position of x 50, y 50, because screen y grows upward while port y is
         * measured down from the dialog's top.
         */
        page.contentPort(
            key = portKey,
            // Position relative to the dialog's top-left corner.
            bounds = LayoutRect(
                x = minX - frame.dialog.left,
                y = frame.dialog.top - maxY,
                width = maxX - minX,
                height = maxY - minY
            ),
            inputs = PickerPageAssembly.ContentInputs(
                listOf(frame.inner) + listOfNotNull(item),
                listOf(
                    itemId,
                    surfaceBounds.source,
                    headerBounds.width,
                    headerBounds.height
                )
            ),
            build = object : UiExternalContent {
                // Attaches the overlay to the surface supplied by the page and returns the overlay
                // plugin as the lease; whether the overlay takes input and whether it is active
                // are decided by the context's callbacks.
                override fun prepare(context: UiContentPreparation): UiContentLease {
                    // Filled in by the attach callback; rendered limits the render and summary
                    // diagnostics to the first frame this overlay draws.
                    var lease: PickerOverlay? = null
                    var rendered = false
                    val overlay = attachOverlay(
                        context.surface,
                        maxX - minX,
                        maxY - minY,
                        context::acceptsInput,
                        context::isContentActive
                    ) { plugin ->
                        lease = plugin
                        // The drawing lambda runs every frame and receives that frame's alpha
                        // multiplier.
                        plugin.render(0) { alphaMult ->
                            if (!rendered && shouldDump(frame, "$kind:render")) {
                                rendered = true
                                val tokens = NativeItemStyle.tokens(
                                    hovered = false,
                                    role = NativeItemStyle.SurfaceRole.MOUNTED
                                )
                                val neutralizer = UiPalette.nativeItemNeutralizer()
                                val border = UiPalette.nativeItemBorder(false)
                                RFDebugLog.diagnostic(
                                    feature = "native_item_theme",
                                    panel = kind,
                                    lifecycle = lifecycle,
                                    target = "mounted_item",
                                    phase = "render",
                                    status = "success",
                                    fields = linkedMapOf(
                                        "assembly" to "shared-ui-tree",
                                        "portKey" to portKey,
                                        "itemId" to itemId,
                                        "colorStyle" to RefitSettings.colorStyle.name,
                                        "themeEnabled" to UiPalette.themesNativeItems(),
                                        "selectionSource" to surfaceBounds.source,
                                        "alphaMult" to alphaMult,
                                        "neutralizerRgb" to listOf(
                                            neutralizer.red,
                                            neutralizer.green,
                                            neutralizer.blue
                                        ),
                                        "neutralizerAlpha" to tokens.neutralizerAlpha,
                                        "surfaceRgb" to listOf(
                                            tokens.surface.red,
                                            tokens.surface.green,
                                            tokens.surface.blue
                                        ),
                                        "surfaceAlpha" to tokens.surfaceAlpha,
                                        "borderRgb" to listOf(
                                            border.red,
                                            border.green,
                                            border.blue
                                        ),
                                        "overlay" to panel.bounds()
                                    )
                                )
                                // The summary reports "success" when native item theming is on and
                                // "skipped" with cause theme_disabled when it is off.
                                RFDebugLog.diagnostic(
                                    feature = "native_item_theme",
                                    panel = kind,
                                    lifecycle = lifecycle,
                                    target = "mounted_item",
                                    phase = "summary",
                                    status = if (UiPalette.themesNativeItems()) {
                                        "success"
                                    } else {
                                        "skipped"
                                    },
                                    reason = if (UiPalette.themesNativeItems()) null else "theme_disabled"
                                )
                            }
                            // Runs on every frame, whether or not diagnostics are on; the item
                            // counts as focused while the mouse is over the overlay's panel.
                            NativeItemStyle.render(
                                item = panel,
                                viewport = panel,
                                alpha = alphaMult,
                                hovered = contains(panel, mouseX, mouseY),
                                role = NativeItemStyle.SurfaceRole.MOUNTED
                            )
                        }
                    }
                    // Puts the overlay at the top-left of the port surface, which the page has
                    // already placed over the clipped header rectangle.
                    overlay.position.inTL(0f, 0f)
                    if (shouldDump(frame, "$kind:attached")) {
                        RFDebugLog.diagnostic(
                            feature = "native_item_theme",
                            panel = kind,
                            lifecycle = lifecycle,
                            target = "mounted_item",
                            phase = "attach",
                            status = "success",
                            fields = linkedMapOf(
                                "assembly" to "shared-ui-tree",
                                "portKey" to portKey,
                                "itemId" to itemId,
                                "inputOwner" to "page-port",
                                "qualified" to context.acceptsInput(),
                                "pauseOwner" to "content-lease",
                                "colorStyle" to RefitSettings.colorStyle.name,
                                "themeEnabled" to UiPalette.themesNativeItems(),
                                "selectionSource" to surfaceBounds.source,
                                "target" to item?.bounds(),
                                "clipped" to linkedMapOf(
                                    "left" to minX,
                                    "bottom" to minY,
                                    "right" to maxX,
                                    "top" to maxY
                                ),
                                "overlay" to overlay.bounds(),
                                "dialog" to frame.dialog.bounds()
                            )
                        )
                    }
                    // Works only if attachOverlay calls the callback before it returns; if lease
                    // is still null here, checkNotNull throws IllegalStateException.
                    return checkNotNull(lease)
                }
            }
        )
    }

    /**
     * Finds the top strip of inner, with height headerHeight, and optionally narrows it to the
     * target's bounds, returning null when the area is too small or there is no overlap.
     */
    fun resolveSurfaceBounds(
        inner: LayoutRect,
        headerHeight: Float,
        target: LayoutRect?
    ): SurfaceBounds? {
        // Capping the height at inner.height keeps the strip inside inner. There is no lower
        // bound, so a zero or negative header height reaches the size check below and returns
        // null.
        val normalizedHeaderHeight = headerHeight.coerceAtMost(inner.height)
        // y grows upward, so the strip starts at inner's top edge minus its height. Example: inner
        // y 20 and height 300 with a header of 40 gives y 280 and height 40.
        val headerBounds = LayoutRect(
            x = inner.x,
            y = inner.y + inner.height - normalizedHeaderHeight,
            width = inner.width,
            height = normalizedHeaderHeight
        )
        // Strips one unit or less wide or tall are rejected, so degenerate overlays are never
        // mounted.
        if (headerBounds.width <= 1f || headerBounds.height <= 1f) return null
        if (target == null) return SurfaceBounds("measured_header", headerBounds)
        // Example: a target spanning y 270 to 300 clipped to the strip from 280 to 320 gives a
        // strip from 280 to 300. A target that does not overlap the strip returns null.
        val clipped = RectGeometry.intersection(target, headerBounds)
            ?: return null
        return SurfaceBounds("native_component", clipped)
    }

    /**
     * Keeps the diagnostic keys already logged for each dialog. Because the map holds its keys
     * weakly, a dialog's entry can be dropped once nothing else references the dialog.
     */
    private val dumped = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    // True only the first time a key is seen for a dialog while UI diagnostics are enabled.
    private fun shouldDump(frame: NativePicker.Frame, key: String): Boolean {
        if (!RefitSettings.dumpUiDiagnostics) return false
        // add returns false for a key already in the set. Turning diagnostics off does not clear
        // the sets, so keys logged earlier stay suppressed when diagnostics are turned back on.
        return dumped.getOrPut(frame.dialog) { mutableSetOf() }.add(key)
    }

    /**
     * Gives component bounds as a map so they can be placed in the diagnostic details.
     */
    private fun UIComponentAPI.bounds(): Map<String, Float> = ComponentDiagnostics.bounds(this)
}
