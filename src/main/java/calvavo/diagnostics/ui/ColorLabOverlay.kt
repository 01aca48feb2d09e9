/*
 * Draws a developer overlay of color swatches onto registered dialogs, but only while UI
 * diagnostics are enabled. Dialogs are registered through install, and toggle flips one shared
 * visibility flag that either attaches a custom panel to every registered dialog or releases every
 * mounted one. Each panel's plugin redraws, every frame, the control-state backgrounds, the
 * semantic role colors and the layered native item-row states, using cell geometry from
 * ColorLabLayout. The inserting and retired flags coordinate attach and release, so a panel
 * cancelled during mounting is unmounted once mounting finishes, and dump logs the current palette
 * values at each phase.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiNodeBounds
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.bottom
import calvavo.game.ui.drawBorder
import calvavo.game.ui.left
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.ColorLabLayout
import calvavo.ui.style.ControlVisualStyle
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** Developer surface for palette tokens and shared native item-row states. */
internal object ColorLabOverlay {
    /**
     * Registry of dialogs that may show the overlay; weak keys let a discarded dialog drop out
     * even if uninstall is never called.
     */
    private val dialogs = WeakHashMap<UIPanelAPI, Unit>()
    /**
     * Maps a dialog to its mounted panel; an entry is kept when unmounting fails so a later
     * release can retry it.
     */
    private val installed = WeakHashMap<UIPanelAPI, WeakReference<CustomPanelAPI>>()
    /**
     * One flag shared by all dialogs; render also reads it, so hiding stops drawing even before a
     * panel is unmounted.
     */
    private var visible = false

    /**
     * Registration is skipped entirely when diagnostics are off; if the overlay is already shown,
     * the dialog gets its panel at once.
     */
    fun install(dialog: UIPanelAPI) {
        if (!RefitSettings.dumpUiDiagnostics) return
        dialogs[dialog] = Unit
        if (visible) attach(dialog)
    }

    /**
     * Removing the dialog from the registry first means a later attach fails its stillVisible
     * check instead of remounting.
     */
    fun uninstall(dialog: UIPanelAPI) {
        dialogs.remove(dialog)
        release(dialog)
    }

    /**
     * Marks the plugin retired before unmounting, so rendering stops and any attach still inside
     * its try block skips its remaining steps.
     */
    private fun release(dialog: UIPanelAPI) {
        val panel = installed[dialog]?.get()
        if (panel == null) {
            installed.remove(dialog)
            return
        }
        val plugin = panel.plugin as? LabPlugin
        plugin?.cancelInput()
        val result = runCatching {
            // Unmounting during insertion is refused as a failure, which keeps the map entry;
            // attach's finally block calls release again once insertion ends.
            check(plugin == null || !plugin.inserting) { "color_lab_insertion_pending" }
            NativePanelTree.unmount(dialog, panel)
        }
        // On failure the entry stays, so the next toggle or uninstall retries the unmount.
        if (result.isSuccess) installed.remove(dialog)
        // Logging is wrapped so a logging error cannot escape cleanup.
        if (RefitSettings.dumpUiDiagnostics) runCatching {
            RFDebugLog.diagnostic(
                "color_lab", "diagnostics",
                RFDebugLog.lifecycle(dialog, "color-lab"), "overlay", "cleanup",
                if (result.isSuccess) "success" else "failure",
                if (result.isSuccess) null else "color_lab_detach_unresolved",
                mapOf(
                    "pending" to result.isFailure,
                    "inserting" to (plugin?.inserting ?: false),
                    "retryBoundary" to "EXPLICIT_CLOSE",
                    "errorType" to result.exceptionOrNull()?.javaClass?.name))
        }
    }

    private fun attach(dialog: UIPanelAPI) {
        // A live panel is only repositioned, never duplicated; a retired one is left alone until
        // release removes it.
        installed[dialog]?.get()?.let { panel ->
            if ((panel.plugin as? LabPlugin)?.retired == false) position(dialog, panel)
            return
        }
        val geometry = ColorLabLayout.measure(
            dialog.width, controlSamples().size, semanticSamples().size)
        val plugin = LabPlugin(geometry)
        val size = geometry.panel
        val panel = Global.getSettings().createCustom(size.width, size.height, plugin)
        plugin.panel = panel
        // Conditions are rechecked after the panel is built; if they no longer hold, the plugin is
        // retired and the panel is dropped without ever being recorded or mounted.
        val stillVisible = dialogs.containsKey(dialog) && visible &&
            RefitSettings.dumpUiDiagnostics
        if (!stillVisible) {
            plugin.cancelInput()
            return
        }
        // Recorded before mounting so a release triggered during mounting can find the panel.
        installed[dialog] = WeakReference(panel)
        plugin.inserting = true
        try {
            NativePanelTree.mountOnce(dialog, panel)
            // Cancellation can arrive between steps, so each later step is skipped once the plugin
            // is retired, and finally then unmounts it.
            if (plugin.retired) return
            panel.position.inTL(size.x, size.y)
            if (plugin.retired) return
            dialog.bringComponentToTop(panel)
        } catch (failure: Throwable) {
            plugin.cancelInput()
            throw failure
        } finally {
            // Cleared before release so release's insertion check passes.
            plugin.inserting = false
            if (plugin.retired) release(dialog)
        }
        if (!plugin.retired) dump("attach")
    }

    /**
     * Iterates over copies because release removes entries from installed while the loop runs.
     */
    fun toggle() {
        if (!RefitSettings.dumpUiDiagnostics) return
        visible = !visible
        if (visible) dialogs.keys.toList().forEach(::attach)
        else installed.keys.toList().forEach(::release)
        dump(if (visible) "show" else "hide")
    }

    /** Reports a config reload; Color Lab reads palette state live and owns no cached hue. */
    fun reloaded() { dump("reload") }

    /**
     * Gives one swatch per ControlVisualStyle.State, in enum order, derived from the base color;
     * the list size also sizes the layout.
     */
    fun controlSamples(base: Color = UiPalette.accent()): List<Color> =
        ControlVisualStyle.State.values().map { ControlVisualStyle.background(base, it) }

    /**
     * List order decides each role's cell index in the "semantic" row.
     */
    fun semanticSamples(): List<Color> = listOf(
        SemanticColorRole.FAVORITE,
        SemanticColorRole.BLACKLIST,
        SemanticColorRole.SIMILARITY,
        SemanticColorRole.AVAILABILITY_LEGAL,
        SemanticColorRole.AVAILABILITY_OWNED,
        SemanticColorRole.AVAILABILITY_ILLEGAL
    ).map(UiPalette::semantic)

    /**
     * Re-measures from the dialog's current width, so a resized dialog moves the panel and swaps
     * in the new cell plan.
     */
    private fun position(dialog: UIPanelAPI, panel: CustomPanelAPI) {
        val plugin = panel.plugin as LabPlugin
        val geometry = ColorLabLayout.measure(
            dialog.width, controlSamples().size, semanticSamples().size)
        val size = geometry.panel
        panel.position.inTL(size.x, size.y)
        plugin.geometry = geometry
    }

    private class LabPlugin(var geometry: ColorLabLayout.Plan) : BaseCustomUIPanelPlugin(),
        UiSurfacePart {
        lateinit var panel: CustomPanelAPI
        var inserting = false
        var retired = false
            private set

        /**
         * Retirement is one-way: nothing resets it, so a retired plugin never draws again.
         */
        override fun cancelInput() { retired = true }

        override fun render(alphaMult: Float) {
            if (retired || inserting || !visible || !RefitSettings.dumpUiDiagnostics) return
            // Saving and restoring all GL attributes keeps the texture and blend changes out of
            // the game's later rendering, and finally restores them even if drawing throws.
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D)
                GL11.glEnable(GL11.GL_BLEND)
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                fill(panel.left, panel.bottom, panel.right, panel.top,
                    Color(2, 4, 8), alphaMult * 0.94f)
                border(panel.left, panel.bottom, panel.right, panel.top,
                    UiPalette.accent(), alphaMult)
                row("controls", controlSamples(), alphaMult)
                row("semantic", semanticSamples(), alphaMult)
                nativeRow(alphaMult)
            } finally { GL11.glPopAttrib() }
        }

        /**
         * Cell offsets are measured downward from the panel's top-left corner while GL y grows
         * upward; for example, with panel.top 500, cell.y 20 and height 10 the rectangle spans 470
         * to 480.
         */
        private fun row(key: String, colors: List<Color>, alpha: Float) {
            colors.forEachIndexed { index, color ->
                val cell = geometry.cell(key, index)
                val left = panel.left + cell.x
                val top = panel.top - cell.y
                fill(left, top - cell.height, left + cell.width, top, color, alpha)
            }
        }

        private fun nativeRow(alpha: Float) {
            listOf(
                NativeItemStyle.State.ENABLED,
                NativeItemStyle.State.DISABLED,
                NativeItemStyle.State.UNKNOWN
            ).forEachIndexed { index, state ->
                val cell = geometry.cell("native", index)
                val left = panel.left + cell.x
                val top = panel.top - cell.y
                val bottom = top - cell.height
                // Draw the actual state stack on a contrasting field so alpha cannot
                // hide behind the panel's already-dark backdrop.
                fill(left, bottom, left + cell.width, top, Color(26, 62, 86), alpha)
                // Layers the neutralizer, then the surface, then an optional border, with each
                // alpha scaled by the frame's alpha, so the cell shows the combined result.
                val tokens = NativeItemStyle.tokens(false, state)
                fill(left, bottom, left + cell.width, top, tokens.neutralizer,
                    alpha * tokens.neutralizerAlpha)
                fill(left, bottom, left + cell.width, top, tokens.surface,
                    alpha * tokens.surfaceAlpha)
                val border = tokens.border
                if (border != null) {
                    border(left, bottom, left + cell.width, top, border,
                        alpha * tokens.borderAlpha)
                }
            }
        }

        private fun fill(left: Float, bottom: Float, right: Float, top: Float,
                         color: Color, alpha: Float) {
            // Converts 0–255 components to GL's 0–1 range, so 26 becomes about 0.102; alpha is
            // passed in already scaled.
            GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha)
            GL11.glRectf(left, bottom, right, top)
        }

        private fun border(left: Float, bottom: Float, right: Float, top: Float,
                           color: Color, alpha: Float) {
            GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha)
            drawBorder(left, bottom, right, top)
        }
    }

    /**
     * Logs are skipped when diagnostics are off; the insertion-ordered map keeps the log fields in
     * a stable order.
     */
    private fun dump(phase: String) {
        if (!RefitSettings.dumpUiDiagnostics) return
        RFDebugLog.event("color_lab", phase, linkedMapOf(
            "visible" to visible,
            "geometryOwner" to "ColorLabLayout.UiNodes",
            "style" to RefitSettings.colorStyle.name,
            "controls" to controlSamples().map(::rgb),
            "semantic" to semanticSamples().map(::rgb),
            "rangeTrack" to rgb(UiPalette.rangeTrack()),
            "rangeFill" to rgb(UiPalette.rangeFill()),
            "nativeEnabled" to nativeDump(NativeItemStyle.State.ENABLED),
            "nativeDisabled" to nativeDump(NativeItemStyle.State.DISABLED),
            "nativeUnknown" to nativeDump(NativeItemStyle.State.UNKNOWN)
        ))
    }

    /**
     * A missing border is logged as null rather than omitted.
     */
    private fun nativeDump(state: NativeItemStyle.State): LinkedHashMap<String, Any?> {
        val tokens = NativeItemStyle.tokens(false, state)
        return linkedMapOf(
            "neutralizer" to rgb(tokens.neutralizer),
            "neutralizerAlpha" to tokens.neutralizerAlpha,
            "surface" to rgb(tokens.surface),
            "surfaceAlpha" to tokens.surfaceAlpha,
            "border" to tokens.border?.let(::rgb),
            "borderAlpha" to tokens.borderAlpha
        )
    }

    /**
     * Drops the alpha channel; render draws with separately supplied alpha values.
     */
    private fun rgb(color: Color): List<Int> = listOf(color.red, color.green, color.blue)
}
