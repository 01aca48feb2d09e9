/*
 * Builds game-API UI pieces onto TooltipMakerAPI elements and custom panels: headings, paragraphs,
 * tables, grids, buttons, checkboxes, tooltips, images, thumbnails and scrolling content. Most
 * helpers first apply a Typography role so the next addition uses the right font, then add the
 * component and force its size and position to a LayoutRect that the layout classes computed.
 * Table and element drafts are guarded by single-use Finalization objects, so each can be
 * finalized only once. A ScrollContent must be mounted through its draft, then checked with
 * requireMounted, before it can be unmounted. Several helpers reach into game objects through
 * GameAccess reflection inside runCatching, so a missing member gives null, false or a fallback
 * instead of an exception. Diagnostics go to RFDebugLog, in most places only when
 * RefitSettings.dumpUiDiagnostics is on.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.combat.ShipVariantAPI
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.CutStyle
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.TextFieldAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipCreator
import com.fs.starfarer.api.ui.TooltipMakerAPI.TooltipLocation
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc

import java.awt.Color

import kotlin.jvm.internal.Ref

import lunalib.lunaUI.elements.LunaElement

import org.lwjgl.opengl.GL11

import calvavo.api.ui.ItemTableAppearance
import calvavo.api.ui.ItemTextHighlight
import calvavo.api.ui.UiTextHighlightMatch
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.layout.ContentBox
import calvavo.ui.layout.DetailTitleLayout
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NativeDescriptionLayout
import calvavo.ui.layout.NativeFlowBoxLayout
import calvavo.ui.layout.NativeTooltipFlowLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.layout.TableLayout
import calvavo.ui.style.ColorDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiColorStyle
import calvavo.ui.style.UiPalette

object NativeControls {
    /**
     * Handle returned by beginTable that adds the table exactly once. When contentOrigin is true
     * (report tables), the added table is pinned to the left edge at the height measured just
     * before it was added.
     */
    class TableDraft internal constructor(private val tip: TooltipMakerAPI, private val contentOrigin: Boolean) {
        private val finalization = Finalization("table")

        /**
         * top is read before addTable, while heightSoFar still excludes the table. Example:
         * heightSoFar 40 and padding 5 put the table's top at 45. A second finish call fails with
         * "native_table_already_finalized".
         */
        fun finish(padding: Float = 0f) = finalization.run {
            val top = tip.heightSoFar + padding
            tip.addTable(
                "",
                0,
                padding,
            )
            // tip.prev is the table component just added. Its horizontal align offset is zeroed so
            // it starts at x 0. If there is no previous component, the null-safe chain skips the
            // move.
            if (contentOrigin) tip.prev?.position?.inTL(0f, top)?.setXAlignOffset(0f)
            tip.addSpacer(LayoutDefinitions.nativeTableTrailingPadding)
        }
    }

    /**
     * Pairs an ElementDraft with the ContentBox measured for it. presented is the element callers
     * write into. It defaults to the draft's element, but detailScrollContent passes a
     * NativeTooltipFlow wrapping that element. scroller is the external scroll panel present on a
     * scrolling element, or null.
     */
    class ScrollContent internal constructor(
        private val draft: ElementDraft,
        val bounds: ContentBox,
        private val presented: TooltipMakerAPI = draft.element,
    ) {
        val element: TooltipMakerAPI get() = presented
        val viewportWidth: Float get() = bounds.viewport.width
        val viewportHeight: Float get() = bounds.viewport.height
        val contentWidth: Float get() = bounds.content.width
        val contentHeight: Float get() = bounds.content.height
        val scroller: ScrollPanelAPI? get() = draft.element.externalScroller
        /**
         * These hold the root and body parent identities accepted by the first successful
         * requireMounted. Later checks must find the very same objects.
         */
        private var mountedRoot: UIComponentAPI? = null
        private var mountedBodyParent: UIPanelAPI? = null
        /**
         * rootKind stays "unvalidated" until requireMounted runs, then becomes "tooltip" or
         * "scroll-panel". mountFailureReason holds the reason from the last failed membership
         * check and is cleared after a fully successful check.
         */
        internal var rootKind: String = "unvalidated"
            private set
        internal var mountFailureReason: String? = null
            private set

        /**
         * The reason is stored before throwing, so a caller that catches the exception can still
         * read mountFailureReason.
         */
        private fun requireMembership(value: Boolean, reason: String) {
            if (!value) {
                mountFailureReason = reason
                throw IllegalStateException(reason)
            }
        }

        /**
         * Delegates to the draft, which accepts only the panel that created the element and allows
         * only one mount.
         */
        internal fun mount(host: CustomPanelAPI, x: Float, y: Float) {
            draft.mount(host, x, y)
        }

        // Verifies that the scroll root, its content container and the body are each attached exactly once where expected.
        internal fun requireMounted(host: CustomPanelAPI) {
            draft.requireHost(host)
            val body = draft.element
            val wrapper = body.externalScroller
            // If the element has an external scroller, that scroller is the component attached to
            // the host; otherwise the element itself is. The root must appear exactly once among
            // the host's children and report the host as its parent, compared by identity.
            val root = wrapper as? UIComponentAPI ?: body
            rootKind = if (wrapper == null) "tooltip" else "scroll-panel"
            requireMembership(
                host.childrenCopy.count { it === root } == 1 && root.parent === host,
                "native_scroll_root_unresolved",
            )
            // For a scrolling element, the body lives in the scroller's content container, fetched
            // reflectively. A failed or missing lookup becomes null and fails the check. The
            // container must differ from both the wrapper and the host, and must be a single
            // direct child of the wrapper.
            val bodyParent: UIPanelAPI = if (wrapper == null) host
            else {
                val container = runCatching { GameAccess.invoke(wrapper, "getContentContainer") as? UIPanelAPI }.getOrNull()
                requireMembership(
                    container != null && container !== wrapper && container !== host &&
                        wrapper.childrenCopy.count { it === container } == 1 && container.parent === wrapper,
                    "native_scroll_content_unresolved",
                )
                // This only narrows the type, because requireMembership has already thrown on
                // null.
                checkNotNull(container)
            }
            // The body must be a single direct child of its expected parent. When it scrolls, it
            // must also not appear directly under the wrapper or the host, so a body attached at
            // two levels fails.
            val bodyValid = bodyParent.childrenCopy.count { it === body } == 1 && body.parent === bodyParent &&
                (wrapper == null || (wrapper.childrenCopy.none { it === body } && host.childrenCopy.none { it === body }))
            requireMembership(bodyValid, "native_scroll_body_unresolved")
            // The identity checks run after the structural checks. A later call that finds a
            // different root or container fails with an identity_changed reason instead of
            // adopting it. The remembered values are only written once every check has passed.
            requireMembership(mountedRoot == null || mountedRoot === root, "native_scroll_identity_changed")
            requireMembership(mountedBodyParent == null || mountedBodyParent === bodyParent, "native_scroll_content_identity_changed")
            mountedRoot = root
            mountedBodyParent = bodyParent
            mountFailureReason = null
        }

        /**
         * Uses the root remembered by requireMounted, or recomputes it the same way if validation
         * never ran. A root that is attached to some other parent fails with
         * "native_scroll_foreign_parent" before NativePanelTree.unmount is called. A detached root
         * or one under this host is passed on.
         */
        internal fun unmount(host: CustomPanelAPI) {
            draft.requireHost(host)
            val body = draft.element
            val root = mountedRoot ?: (body.externalScroller as? UIComponentAPI ?: body)
            requireMembership(root.parent == null || root.parent === host, "native_scroll_foreign_parent")
            NativePanelTree.unmount(host, root)
        }
    }

    /**
     * Ties an element to the panel whose createUIElement made it, so it can only be added to that
     * panel, and only once.
     */
    internal class ElementDraft internal constructor(private val panel: CustomPanelAPI, val element: TooltipMakerAPI) {
        private val finalization = Finalization("element")

        fun mount(host: CustomPanelAPI, x: Float, y: Float) {
            requireHost(host)
            // requireHost runs outside finalization.run, so a wrong-host call throws without using
            // up the single attempt.
            finalization.run { host.addUIElement(element).inTL(x, y) }
        }

        fun requireHost(host: CustomPanelAPI) {
            finalization.require(host === panel, "native_element_wrong_creator")
        }
    }

    /**
     * Single-shot guard. attempted is set before the action runs, so a failing action still counts
     * as the one attempt and any retry fails with "already_finalized". reported limits each
     * instance to one diagnostic.
     */
    private class Finalization(private val kind: String) {
        private var attempted = false
        private var reported = false

        fun require(condition: Boolean, reason: String) {
            if (!condition) {
                report(reason)
                throw IllegalStateException(reason)
            }
        }

        /**
         * Example: a first run whose action throws logs "native_finalize_failed:" plus the
         * exception's simple class name, then rethrows. A second run fails the attempted check.
         * Its report is suppressed because one was already made, but it still throws.
         */
        fun run(action: () -> Unit) {
            require(!attempted, "native_${kind}_already_finalized")
            attempted = true
            try {
                action()
            } catch (error: Throwable) {
                report("native_finalize_failed:${error.javaClass.simpleName}")
                throw error
            }
        }

        /**
         * When diagnostics are off, the method returns before setting reported, so a later failure
         * can still log once diagnostics are on. The logging call sits in runCatching, so a
         * failure while logging does not replace the exception being reported.
         */
        private fun report(reason: String) {
            if (reported || !RefitSettings.dumpUiDiagnostics) return
            reported = true
            runCatching {
                RFDebugLog.diagnostic(
                    "native_finalization",
                    "controls",
                    RFDebugLog.lifecycle(this, kind),
                    kind,
                    "finalize",
                    "failure",
                    reason,
                    mapOf("attempted" to attempted),
                )
            }
        }
    }

    /**
     * Builds a diagnostic snapshot of a button's visual state. Each reflective read is wrapped
     * separately, so a missing accessor gives a null entry. Any failure outside those reads turns
     * the whole result into a single "observationError" entry holding the exception's class name.
     */
    internal fun buttonObservation(button: ButtonAPI): Map<String, Any?> = runCatching {
        // Reads the component's fader and then that fader's brightness. A null component, a
        // missing step or a non-Float result gives null.
        fun brightness(component: Any?): Float? = runCatching {
            component?.let { GameAccess.invoke(it, "getFader") }?.let { GameAccess.invoke(it, "getBrightness") } as? Float
        }.getOrNull()

        val renderer = runCatching { GameAccess.invoke(button, "getRenderer") }.getOrNull()
        val rendererWrapper = runCatching { GameAccess.invoke(button, "getRendererPanel") }.getOrNull()
        // Renderer candidates are the values of the renderer panel's non-static fields, including
        // inherited ones, that expose a zero-argument isDisabled. The renderer-specific entries
        // use a candidate only when exactly one exists; otherwise renderer2 is null and those
        // entries are null.
        val renderers = rendererWrapper?.let { wrapper ->
            GameAccess.getFieldsMatching(wrapper, searchSuperclass = true)
                .filterNot { it.isStatic }
                .mapNotNull { field -> runCatching { field.get(wrapper) }.getOrNull() }
                .filter { GameAccess.getMethodsMatching(it, "isDisabled", 0).isNotEmpty() }
        }.orEmpty()
        val renderer2 = renderers.singleOrNull()
        val title = runCatching { renderer2?.let { GameAccess.invoke(it, "getTitle") } as? LabelAPI }.getOrNull()
        mapOf(
            "nativeType" to button.javaClass.name,
            "rendererType" to renderer?.javaClass?.name,
            "rendererDisabled" to runCatching { renderer2?.let { GameAccess.invoke(it, "isDisabled") } as? Boolean }.getOrNull(),
            "buttonFaderBrightness" to brightness(button),
            "rendererFaderBrightness" to brightness(renderer2),
            "rendererOpacity" to runCatching { renderer2?.let { GameAccess.invoke(it, "getOpacity") } as? Float }.getOrNull(),
            "rendererSlidIn" to runCatching { renderer2?.let { GameAccess.invoke(it, "isSlidIn") } as? Boolean }.getOrNull(),
            "titleFaderBrightness" to brightness(title),
            "opacity" to button.opacity,
            "titleColor" to title?.color?.rgb,
            "titleOpacity" to title?.opacity,
        )
    }.getOrElse { mapOf("observationError" to it.javaClass.name) }

    /**
     * A NativeTooltipFlow runs render inside its group for key. Any other tooltip element runs
     * render directly.
     */
    internal fun detailGroup(tip: TooltipMakerAPI, key: String, render: () -> Unit) {
        if (tip is NativeTooltipFlow) tip.group(key, render) else render()
    }

    // Draws the divider directly in screen coordinates relative to the host component.
    internal fun sectionDivider(host: UIComponentAPI, bounds: LayoutRect, emphasized: Boolean, alpha: Float) {
        // All GL attributes are pushed so that the texture, blend and colour changes do not leak
        // into later rendering. The finally block restores them even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val color = UiPalette.accent()
            // Emphasis doubles the base divider alpha, and the result is clamped to 1 before
            // multiplying by the caller's alpha. Example: a base of 0.6 becomes 1.2 when
            // emphasized, is clamped to 1, and with alpha 0.5 draws at 0.5.
            val opacity = LayoutDefinitions.sectionDividerAlpha * if (emphasized) 2f else 1f
            GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha * opacity.coerceAtMost(1f))
            // bounds.y counts downward from the host's top edge. The rectangle therefore spans
            // from that top down by bounds.height, and from the host's left plus bounds.x across
            // bounds.width.
            val top = host.top - bounds.y
            GL11.glRectf(host.left + bounds.x, top - bounds.height, host.left + bounds.x + bounds.width, top)
        } finally {
            GL11.glPopAttrib()
        }
    }

    /**
     * Builds a one-row custom panel with a fitted title on the left and an action button on the
     * right, appends it to tip, and returns the button. Row height is the larger of the section
     * heading height and the responsive row height. Action width is the measured button text plus
     * four insets, capped at the full width. DetailTitleLayout then splits the row into a title
     * cell and an action cell.
     */
    fun detailTitleAction(
        tip: TooltipMakerAPI,
        title: String,
        width: Float,
        text: String,
        id: Any,
        enabled: Boolean,
        onPressed: (Any) -> Unit,
    ): ButtonAPI {
        val metrics = ResponsiveMetrics.forScreen(Global.getSettings().screenWidth, Global.getSettings().screenHeight)
        val height = maxOf(LayoutDefinitions.sectionHeadingHeight, metrics.rowHeight)
        val actionWidth = (Typography.measure(text, "button") + LayoutDefinitions.nativeControlHorizontalInset * 4f).coerceAtMost(width)
        val (titleCell, cell) = DetailTitleLayout.measure(width, height, actionWidth, metrics.buttonGap)
        // The panel plugin does nothing except forward the pressed button's data id to onPressed.
        val panel = Global.getSettings().createCustom(width, height, object : CustomUIPanelPlugin {
            override fun positionChanged(position: PositionAPI) {}
            override fun renderBelow(alphaMult: Float) {}
            override fun render(alphaMult: Float) {}
            override fun advance(amount: Float) {}
            override fun processInput(events: List<InputEventAPI>) {}
            override fun buttonPressed(buttonId: Any) {
                onPressed(buttonId)
            }
        })
        val heading = panel.createUIElement(titleCell.width, height, false)
        // The title is fitted to the title cell minus the reserved label width. The full title is
        // always attached as a tooltip above it, even when nothing was cut.
        detailTitle(heading, Typography.fit(title, controlTextWidth(titleCell.width), "heading")).also {
            it.position.setXAlignOffset(0f)
            it.position.setSize(titleCell.width, height)
            it.setAlignment(Alignment.LMID)
        }
        tooltip(heading, heading, title, LayoutDefinitions.filterTooltipWidth, TooltipLocation.ABOVE)
        panel.addUIElement(heading).inTL(titleCell.x, titleCell.y)
        val controls = panel.createUIElement(cell.width, cell.height, false)
        val button = actionButton(controls, text, id, cell.width, cell.height).also { it.setEnabled(enabled) }
        val bounds = actionButtonBounds(cell)
        panel.addUIElement(controls).inTL(bounds.x, bounds.y)
        // Appended at the tooltip's current height through addMeasuredCustom.
        addMeasuredCustom(tip, panel)
        return button
    }

    /**
     * Fits text to the available width, clamped at zero, by measuring candidates with the label's
     * own computeTextWidth and a "..." suffix. It then writes the fitted text, sets highlights,
     * and returns the fitted string. writeText replaces label.setText, for example with a writer
     * that also resizes the label.
     */
    internal fun presentButtonTitle(
        label: LabelAPI,
        text: String,
        available: Float,
        highlights: List<ItemTextHighlight>,
        match: UiTextHighlightMatch = UiTextHighlightMatch.NATIVE,
        writeText: ((String) -> Unit)? = null,
    ): String {
        val result = Typography.fitMeasuredText(
            text,
            available.coerceAtLeast(0f),
            "...",
        ) { candidate -> label.computeTextWidth(candidate) }
        val fitted = result.text
        if (writeText == null) label.setText(fitted) else writeText(fitted)
        // LAST mode accepts at most one highlight; more fails the require. It clears the old
        // highlights and applies the new one only if the fragment's last occurrence in the
        // original text lies wholly inside the visible prefix, excluding the three suffix
        // characters. Example: "Heavy Mortar Mk2" fitted to "Heavy Mor..." leaves 9 visible
        // characters, so "Mk2" at 13 is skipped.
        if (match == UiTextHighlightMatch.LAST) {
            require(highlights.size <= 1)
            label.setHighlight()
            label.setHighlightColors()
            val visibleLength = if (result.truncated) (fitted.length - 3).coerceAtLeast(0) else text.length
            highlights.singleOrNull()?.takeIf { requested ->
                val start = text.lastIndexOf(requested.text)
                start >= 0 && start + requested.text.length <= visibleLength
            }?.let { requested ->
                label.setHighlightColor(requested.color)
                label.highlightLast(requested.text)
            }
        } else {
            // Other modes keep only the fragments found anywhere in the fitted text, and pass
            // their colours in the same order.
            val visible = highlights.filter { fitted.contains(it.text) }
            label.setHighlight(*visible.map(ItemTextHighlight::text).toTypedArray())
            label.setHighlightColors(*visible.map(ItemTextHighlight::color).toTypedArray())
        }
        if (RefitSettings.dumpUiDiagnostics) runCatching {
            RFDebugLog.diagnostic(
                "ui_control",
                null,
                RFDebugLog.lifecycle(label, "button-title"),
                "title",
                "present",
                "success",
                "title_committed",
                mapOf(
                    "highlightMatch" to match.name,
                    "requestedFragments" to highlights.size,
                    "truncated" to result.truncated,
                    "fittedWidth" to result.width,
                    "fontResource" to fontResource(label),
                ),
            )
        }
        return fitted
    }

    /**
     * Prefers a measurer from the button's title label. Otherwise it accepts only a renderer of
     * one exact class name, takes its font, requires that font to be loaded, and uses the font's
     * single one-argument String method as the measurer. Any setup failure, including no match or
     * several matches for single, returns null.
     */
    internal fun textMeasurer(button: ButtonAPI): ((String) -> Float)? {
        buttonTitle(button)?.let { return textMeasurer(it) }
        return runCatching {
            val renderer = checkNotNull(GameAccess.invoke(button, "getRenderer"))
            if (renderer.javaClass.name != "com.fs.starfarer.ui.u") error("unsupported_button_text_renderer")
            val font = checkNotNull(GameAccess.invoke(renderer, "O\u00d20000"))
            requireNativeFont(font)
            val method = GameAccess.getMethodsMatching(font, "\u00d500000", 1).single {
                it.types == listOf(String::class.java)
            }
            // The returned measurer throws "native_text_measurement_unavailable" whenever the call
            // does not return a number.
            val measure: (String) -> Float = { text ->
                (method.callOn(font, text) as? Number)?.toFloat()
                    ?: throw IllegalStateException("native_text_measurement_unavailable")
            }
            measure
        }.getOrNull()
    }

    /**
     * heading and detailTitle produce the same left-aligned section heading with no padding.
     * detailHeading centres the text and takes a padding.
     */
    fun heading(tip: TooltipMakerAPI, text: String): LabelAPI {
        Typography.apply(tip, "heading")
        val palette = UiPalette.detailTable()
        return tip.addSectionHeading(text, palette.base, palette.background, Alignment.LMID, 0f)
    }

    fun detailHeading(tip: TooltipMakerAPI, text: String, padding: Float): LabelAPI {
        Typography.apply(tip, "heading")
        val palette = UiPalette.detailTable()
        return tip.addSectionHeading(text, palette.base, palette.background, Alignment.MID, padding)
    }

    fun detailTitle(tip: TooltipMakerAPI, text: String): LabelAPI {
        Typography.apply(tip, "heading")
        val palette = UiPalette.detailTable()
        return tip.addSectionHeading(text, palette.base, palette.background, Alignment.LMID, 0f)
    }

    /**
     * A section heading filling panel at fixedWidth. The colour style is passed in rather than read
     * from the settings, so the heading keeps the style committed when it was built.
     */
    fun sectionHeading(panel: CustomPanelAPI, text: String, fixedWidth: Float, style: UiColorStyle) {
        val tip = panel.createUIElement(fixedWidth, panel.position.height, false)
        Typography.apply(tip, "heading")
        val colors = UiPalette.control(ColorDefinitions.paletteColor(style.name, "accent"))
        tip.addSectionHeading(text, colors.base, colors.background, Alignment.MID, 0f)
        panel.addUIElement(tip).inTL(0f, 0f)
    }

    /**
     * Not a section heading: this is an ordinary paragraph set in the heading font.
     */
    fun subheading(tip: TooltipMakerAPI, text: String, padding: Float = 0f): LabelAPI {
        Typography.apply(tip, "heading")
        return tip.addPara(text, padding)
    }

    /**
     * The role only sets the paragraph font for this addition. Without a colour, addPara's default
     * text colour is used.
     */
    fun paragraph(tip: TooltipMakerAPI, text: String, role: String = "body", color: Color? = null, padding: Float = 0f): LabelAPI {
        Typography.apply(tip, role)
        return if (color == null) tip.addPara(text, padding) else tip.addPara(text, color, padding)
    }

    /**
     * Labels of one exact class must have a loaded renderer font before they are measured. Other
     * labels are measured directly with computeTextWidth. Any failure returns null.
     */
    internal fun textMeasurer(label: LabelAPI): ((String) -> Float)? = runCatching {
        if (label.javaClass.name == "com.fs.starfarer.ui.d") {
            requireNativeFont(checkNotNull(GameAccess.invoke(label, "getRenderer")))
        }
        val measure: (String) -> Float = { text -> label.computeTextWidth(text) }
        measure
    }.getOrNull()

    // Fails until the native font has loaded its glyph data.
    private fun requireNativeFont(font: Any) {
        // The font must have exactly one non-static field of the given type; single throws if
        // there are none or several. A null value in that field fails with
        // "native_font_not_ready".
        val data = GameAccess.getFieldsMatching(font, searchSuperclass = true).single {
            !it.isStatic && it.type.name == "com.fs.graphics.A.F"
        }
        check(data.get(font) != null) { "native_font_not_ready" }
    }

    fun tooltipTitle(tip: TooltipMakerAPI, text: String, padding: Float): LabelAPI =
        paragraph(tip, text, "tooltipTitle", UiPalette.tooltipTitle(), padding)

    /**
     * Highlights are kept only if they are non-blank and present in the text, with duplicates
     * removed. All of them share the tooltip highlight colour. If none are left, no highlight is
     * set.
     */
    fun tooltipDescription(tip: TooltipMakerAPI, text: String, highlights: List<String>, padding: Float): LabelAPI =
        paragraph(tip, text, "tooltip", UiPalette.detailValue(), padding).also { label ->
            val present = highlights.filter { it.isNotBlank() && text.contains(it) }.distinct()
            if (present.isNotEmpty()) {
                label.setHighlightColor(UiPalette.tooltipHighlight())
                label.setHighlight(*present.toTypedArray())
            }
        }

    /**
     * Creates a dedicated element sized to bounds, adds one paragraph or section heading to it,
     * and mounts it at bounds.x and bounds.y through a draft. The highlight pairs supply fragments
     * and colours matched by index.
     */
    fun measuredParagraph(
        panel: CustomPanelAPI,
        bounds: LayoutRect,
        text: String,
        font: String,
        color: Color,
        highlights: List<Pair<String, Color>> = emptyList(),
        sectionHeading: Boolean = false,
    ): LabelAPI {
        val draft = prepareElement(panel, bounds.width, bounds.height)
        val element = draft.element
        element.setParaFont(font)
        val label = if (sectionHeading) {
            element.addSectionHeading(
                text,
                color,
                UiPalette.detailTable().background,
                Alignment.LMID,
                0f,
            )
        } else {
            element.addPara(text, color, 0f)
        }
        if (highlights.isNotEmpty()) {
            label.setHighlight(*highlights.map { it.first }.toTypedArray())
            label.setHighlightColors(*highlights.map { it.second }.toTypedArray())
        }
        // heightSoFar and the element size are forced to bounds, so the element fills exactly its
        // rectangle however tall the text turns out to be.
        label.position.inTL(0f, 0f)
        element.heightSoFar = bounds.height
        if (element.position.width != bounds.width || element.position.height != bounds.height) {
            element.position.setSize(bounds.width, bounds.height)
        }
        draft.mount(panel, bounds.x, bounds.y)
        return label
    }

    /**
     * available is the width minus two control insets, but at least 1. A blank fit is replaced
     * with a single space before being added as a paragraph.
     */
    internal fun itemLine(tip: TooltipMakerAPI, text: String, width: Float, color: Color, role: String = "body", metrics: Typography.Metrics = Typography.Metrics()): LabelAPI {
        val available = (width - LayoutDefinitions.nativeControlHorizontalInset * 2f).coerceAtLeast(1f)
        val fitted = metrics.fit(text, available, role)
        val label = paragraph(tip, fitted.ifBlank { " " }, role, color, 0f)
        // A second fit truncates the original text with the role font's suffix. Its measuring
        // callback measures with the label itself. The label text is replaced only
        // when this result differs from what was first added. The label is then auto-sized to the
        // available width.
        val measured = Typography.fitMeasured(text, available, Typography.truncationSuffix(Typography.font(role))) { LabelWidthFunction(label) }
        if (measured != fitted.ifBlank { " " }) label.text = measured
        label.autoSizeToWidth(available)
        return label
    }

    /**
     * A non-finite width, or no room left after two gaps, falls back to a plain paragraph.
     * Otherwise the text goes into a content element inside a wrapper panel, over an empty section
     * heading that serves as the background.
     */
    fun warning(tip: TooltipMakerAPI, text: String, width: Float, role: String = "body") {
        val gap = LayoutDefinitions.contentGap
        Typography.apply(tip, role)
        val textWidth = width - gap * 2f
        if (!width.isFinite() || textWidth <= 0f) {
            paragraph(tip, text, role)
            return
        }

        val layout = NativeFlowBoxLayout(width, gap)
        val wrapper = Global.getSettings().createCustom(width, 1f, null)
        val content = wrapper.createUIElement(layout.contentWidth, 1f, false)
        paragraph(content, text, role, UiPalette.detailValue())
        // The paragraph is added before planning, because the plan needs the content's measured
        // heightSoFar and the section heading height. The wrapper starts 1 high and is resized to
        // the background rectangle from the plan.
        val plan = layout.prepare(content.heightSoFar, LayoutDefinitions.sectionHeadingHeight).finish()
        val background = wrapper.createUIElement(plan.background.width, plan.background.height, false)
        val palette = UiPalette.detailTable()
        background.addSectionHeading("", palette.base, palette.background, Alignment.MID, 0f)
            .position.setSize(plan.background.width, plan.background.height)
        wrapper.position.setSize(plan.background.width, plan.background.height)
        wrapper.addUIElement(background).inTL(plan.background.x, plan.background.y)
        wrapper.addUIElement(content).inTL(plan.content.x, plan.content.y)
        tip.addCustom(wrapper, gap)
    }

    /**
     * Each column needs the widest of its header and cell strings in the body font, plus two
     * content gaps, plus 3 for every column except the last. This is the same 3 the detail-flow
     * diagnostic reports as nativeTableColumnGap. A null result from fittedColumns sends callers
     * to a non-table layout.
     */
    fun tableColumns(tip: TooltipMakerAPI, width: Float, headers: List<String>, cells: List<List<String>>, weights: List<Float>): List<Float>? {
        Typography.apply(tip, "body")
        val required = headers.indices.map { column ->
            var widest = tip.computeStringWidth(headers[column])
            cells.forEach { widest = maxOf(widest, tip.computeStringWidth(it[column])) }
            widest + LayoutDefinitions.contentGap * 2f + if (column < headers.lastIndex) 3f else 0f
        }
        return TableLayout.fittedColumns(width, weights, required)
    }

    fun fixedTableColumns(
        tip: TooltipMakerAPI,
        width: Float,
        headers: List<String>,
        cells: List<List<String>>,
        weights: List<Float>,
    ): List<Float>? {
        // Column widths come from the weights alone and are returned only if every header and cell
        // fits. A fit means text width, plus two insets, plus 3 for non-last columns, is no more
        // than the column width. Otherwise null is returned, as it is for a non-finite or
        // non-positive width.
        if (!width.isFinite() || width <= 0f) return null
        require(headers.size == weights.size && cells.all { it.size == headers.size })
        Typography.apply(tip, "body")
        val columns = TableLayout.columns(width, weights)
        val reserve = LayoutDefinitions.nativeControlHorizontalInset * 2f
        headers.indices.forEach { column ->
            val values = listOf(headers[column]) + cells.map { it[column] }
            if (!values.all { tip.computeStringWidth(it) + reserve + (if (column < headers.lastIndex) 3f else 0f) <= columns[column] }) return null
        }
        return columns
    }

    /**
     * An empty section heading serves as a filled rectangle of the given size and colours,
     * starting at x offset 0.
     */
    fun surface(tip: TooltipMakerAPI, width: Float, height: Float, foreground: Color, background: Color) {
        Typography.apply(tip, "body")
        tip.addSectionHeading("", foreground, background, Alignment.MID, 0f).position.apply {
            setSize(width, height)
            setXAlignOffset(0f)
        }
    }

    data class ComparisonRow(val label: String, val current: String, val base: String, val change: String, val color: Color)
    data class PropertyRow(val label: String, val value: String, val valueColor: Color)

    /**
     * The game's beginTable takes header names and column widths as alternating varargs. The
     * widths are first converted by TableLayout.nativeColumns. Report and detail tables differ
     * only in contentOrigin.
     */
    private fun beginTable(tip: TooltipMakerAPI, headers: List<String>, columns: List<Float>, contentOrigin: Boolean): TableDraft {
        require(headers.size == columns.size)
        Typography.apply(tip, "body")
        val palette = UiPalette.detailTable()
        val nativeColumns = TableLayout.nativeColumns(columns)
        tip.beginTable(
            palette.base,
            palette.background,
            palette.bright,
            LayoutDefinitions.sectionHeadingHeight,
            *headers.indices.flatMap { listOf(headers[it], nativeColumns[it]) }.toTypedArray(),
        )
        return TableDraft(tip, contentOrigin)
    }

    internal fun beginReportTable(tip: TooltipMakerAPI, headers: List<String>, columns: List<Float>): TableDraft = beginTable(tip, headers, columns, true)
    internal fun beginDetailTable(tip: TooltipMakerAPI, headers: List<String>, columns: List<Float>): TableDraft = beginTable(tip, headers, columns, false)

    /**
     * Each appearance palette colour overrides the matching detail-table default. The palette's
     * dark colour is used as the table background. The returned panel must later go to
     * finishCollectionTable.
     */
    internal fun beginCollectionTable(
        tip: TooltipMakerAPI,
        headers: List<String>,
        columns: List<Float>,
        appearance: ItemTableAppearance = ItemTableAppearance(),
        current: () -> Unit,
    ): UIPanelAPI {
        Typography.apply(tip, "body")
        current()
        val fallback = UiPalette.detailTable()
        val nativeColumns = TableLayout.nativeColumns(columns)
        val palette = appearance.palette
        val base = palette?.base ?: fallback.base
        val background = palette?.dark ?: fallback.background
        val bright = palette?.bright ?: fallback.bright
        return tip.beginTable(
            base,
            background,
            bright,
            LayoutDefinitions.sectionHeadingHeight,
            appearance.showBorder,
            appearance.showHeader,
            *headers.indices.flatMap { listOf(headers[it], nativeColumns[it]) }.toTypedArray(),
        )
    }

    /**
     * current is called after each step, so an exception thrown by it stops the remaining steps.
     * The body height is the total height minus the header and a 3 gap when the header is shown,
     * and it must be positive.
     */
    internal fun finishCollectionTable(
        tip: TooltipMakerAPI,
        table: UIPanelAPI,
        height: Float,
        empty: String,
        showHeader: Boolean = true,
        current: () -> Unit,
    ) {
        // A getHeader result that is not a UIComponentAPI makes this cast throw.
        val header = GameAccess.invoke(table, "getHeader") as UIComponentAPI
        val reserved = if (showHeader) header.position.height + 3f else 0f
        val bodyHeight = height - reserved
        require(bodyHeight > 0f) { "native_table_height_unavailable" }
        GameAccess.invoke(table, "autoSizeToHeight", bodyHeight)
        current()
        // The table's single LabelAPI field is taken as its empty-state label. It is sized to the
        // header width by the body height before the text is set, then auto-sized to the header
        // width.
        val label = GameAccess.uniqueFieldValue(table, LabelAPI::class.java)
            ?: error("native_table_empty_label_unavailable")
        current()
        label.position.setSize(header.position.width, bodyHeight)
        current()
        GameAccess.invoke(table, "setEmptyText", empty)
        current()
        val emptyPosition = label.autoSizeToWidth(header.position.width)
        current()
        // The empty label is centred vertically in the body. Example: height 200 and header 20
        // give a body of 177; a label 17 high gets an offset of 80, which is placed 83 below the
        // header.
        if (showHeader) {
            emptyPosition.belowMid(header, 3f + ((bodyHeight - emptyPosition.height) / 2f).coerceAtLeast(0f))
        } else {
            emptyPosition.inTL(0f, ((bodyHeight - emptyPosition.height) / 2f).coerceAtLeast(0f))
        }
        current()
        val custom = tip.addCustom(table, 0f)
        current()
        custom.position.inTL(0f, 0f)
        current()
        // heightSoFar is forced to the full height, so later content starts below the reserved
        // table area whatever the table reports.
        tip.heightSoFar = height
        current()
    }

    /**
     * Needs exactly four headers, and does nothing for no rows. forceWrapping skips the table.
     * Otherwise the given widths are used, or widths measured with weights 0.4/0.2/0.2/0.2.
     */
    fun comparisons(tip: TooltipMakerAPI, rows: List<ComparisonRow>, width: Float, headers: List<String>, columnWidths: List<Float>? = null, forceWrapping: Boolean = false) {
        require(headers.size == 4)
        if (rows.isEmpty()) return
        val columns = if (forceWrapping) null
        else columnWidths ?: tableColumns(tip, width, headers, rows.map { listOf(it.label, it.current, it.base, it.change) }, listOf(.4f, .2f, .2f, .2f))
        // When no table fits, each row becomes its label as a paragraph followed by a
        // current/base/change properties block.
        if (columns == null) {
            rows.forEach { row ->
                paragraph(tip, row.label, color = UiPalette.detailTable().base, padding = LayoutDefinitions.contentGap)
                properties(tip, listOf(PropertyRow(headers[1], row.current, row.color), PropertyRow(headers[2], row.base, UiPalette.detailMuted()), PropertyRow(headers[3], row.change, row.color)), width)
            }
            return
        }
        val table = beginDetailTable(tip, headers, columns)
        // In table rows the label is left-aligned in the text colour. current and change use the
        // row colour, and base uses the muted colour.
        rows.forEach { row ->
            tip.addRow(
                Alignment.LMID,
                Misc.getTextColor(),
                row.label,
                Alignment.RMID,
                row.color,
                row.current,
                Alignment.RMID,
                UiPalette.detailMuted(),
                row.base,
                Alignment.RMID,
                row.color,
                row.change,
            )
        }
        table.finish(LayoutDefinitions.contentGap)
    }

    /**
     * Same flow as comparisons with two columns weighted 0.65/0.35. When the measured columns do
     * not fit, the rows go to properties instead.
     */
    fun propertyTable(tip: TooltipMakerAPI, rows: List<PropertyRow>, width: Float, headers: List<String>, columnWidths: List<Float>? = null) {
        require(headers.size == 2)
        if (rows.isEmpty()) return
        val columns = columnWidths ?: tableColumns(tip, width, headers, rows.map { listOf(it.label, it.value) }, listOf(.65f, .35f))
        if (columns == null) return properties(tip, rows, width)
        val table = beginDetailTable(tip, headers, columns)
        rows.forEach { row -> tip.addRow(Alignment.LMID, Misc.getTextColor(), row.label, Alignment.RMID, row.valueColor, row.value) }
        table.finish(LayoutDefinitions.contentGap)
    }

    fun descriptions(tip: TooltipMakerAPI, rows: List<PropertyRow>, width: Float) {
        // A width that is not usable turns each row into a "label: value" paragraph.
        if (!width.isFinite() || width <= 0f) return rows.forEach { paragraph(tip, "${it.label}: ${it.value}") }
        val gap = LayoutDefinitions.contentGap
        val layout = NativeDescriptionLayout(width, gap)
        // Each row is a wrapper with a label element and an explanation element side by side.
        // Their measured heights feed layout.finish, which returns both rectangles and the row
        // height. A gap comes before every row except the first.
        rows.forEachIndexed { index, row ->
            val wrapper = Global.getSettings().createCustom(width, 1f, null)
            val label = wrapper.createUIElement(layout.labelWidth, 1f, false)
            val explanation = wrapper.createUIElement(layout.explanationWidth, 1f, false)
            paragraph(label, row.label, color = UiPalette.detailTable().base)
            paragraph(explanation, row.value, color = row.valueColor)
            val plan = layout.finish(
                label.heightSoFar,
                explanation.heightSoFar,
                LayoutDefinitions.sectionHeadingHeight,
            )
            wrapper.position.setSize(width, plan.height)
            label.position.setSize(plan.label.width, plan.label.height)
            explanation.position.setSize(plan.explanation.width, plan.explanation.height)
            wrapper.addUIElement(label).inTL(plan.label.x, plan.label.y)
            wrapper.addUIElement(explanation).inTL(plan.explanation.x, plan.explanation.y)
            tip.addCustom(wrapper, if (index == 0) 0f else gap)
        }
    }

    fun properties(tip: TooltipMakerAPI, rows: List<PropertyRow>, width: Float, role: String = "body", labelColor: Color? = null) {
        if (rows.isEmpty()) return
        Typography.apply(tip, role)
        // The grid is used only when every row's label plus value plus two content gaps fits
        // within a finite, positive width. Otherwise each row becomes a "label: value" paragraph
        // with its value highlighted in the row's value colour.
        val fits = width.isFinite() && width > 0f && rows.all {
            tip.computeStringWidth(it.label) + tip.computeStringWidth(it.value) + LayoutDefinitions.contentGap * 2f <= width
        }
        if (!fits) {
            rows.forEach { row ->
                val label = paragraph(tip, "${row.label}: ${row.value}", role)
                label.setHighlight(row.value)
                label.setHighlightColors(row.valueColor)
            }
            return
        }
        tip.setGridFont(Typography.font(role))
        tip.setGridRowHeight(LayoutDefinitions.sectionHeadingHeight)
        // The grid row height is reset in finally, so a failure while building the grid does not
        // leave the changed row height for later grids.
        try {
            tip.beginGrid(width, 1, labelColor ?: Misc.getTextColor())
            rows.forEachIndexed { index, row -> tip.addToGrid(0, index, row.label, row.value, row.valueColor) }
            tip.addGrid(0f)
        } finally {
            tip.resetGridRowHeight()
        }
    }

    /**
     * stage records which step failed for the diagnostic. Comparing tip.prev by identity before
     * and after addImage detects whether a component was really appended. Any failure is logged,
     * whatever the diagnostics setting, and returns null.
     */
    fun image(tip: TooltipMakerAPI, path: String, width: Float, height: Float, x: Float, y: Float): UIComponentAPI? {
        var stage = "add_image"
        return try {
            val previous = tip.prev
            tip.addImage(path, width, height, 0f)
            stage = "image_component"
            val component = tip.prev?.takeIf { it !== previous } ?: error("image_component_unavailable")
            stage = "position"
            component.position.inTL(x, y)
            component
        } catch (error: Throwable) {
            RFDebugLog.diagnostic(
                "ui_icon",
                null,
                RFDebugLog.lifecycle(tip, "image"),
                "image",
                stage,
                "fallback",
                "icon_insert_failed",
                mapOf(
                    "asset" to path.replace('\\', '/').substringAfterLast('/').take(120),
                    "width" to width,
                    "height" to height,
                    "errorType" to error.javaClass.simpleName,
                ),
            )
            null
        }
    }

    fun tooltip(target: UIComponentAPI, fallbackHost: TooltipMakerAPI?, text: String, width: Float, location: TooltipLocation) =
        tooltip(target, fallbackHost, width, location, TooltipParagraph(text))

    /**
     * The width is first clamped to the game window. NativeTooltip.attach is tried first. If it
     * declines and there is no fallback host, no tooltip is attached. Otherwise a non-expandable
     * creator on the host runs create each time the tooltip is built.
     */
    fun tooltip(target: UIComponentAPI, fallbackHost: TooltipMakerAPI?, width: Float, location: TooltipLocation, create: (TooltipMakerAPI) -> Unit) {
        val actualWidth = tooltipWidth(width)
        if (NativeTooltip.attach(target, actualWidth, location, create)) return
        val host = fallbackHost ?: return
        val creator = object : TooltipCreator {
            override fun isTooltipExpandable(tooltipParam: Any?) = false
            override fun getTooltipWidth(tooltipParam: Any?) = actualWidth
            override fun createTooltip(tooltip: TooltipMakerAPI, expanded: Boolean, tooltipParam: Any?) = create(tooltip)
        }
        host.addTooltipTo(creator, target, location)
    }

    /**
     * The text supplier runs each time the tooltip is built, so its text can change. If native
     * attachment declines, the fallback host is the Luna element's parent element.
     */
    fun tooltip(element: LunaElement, text: () -> String, width: Float, location: TooltipLocation) {
        val actualWidth = tooltipWidth(width)
        val create: (TooltipMakerAPI) -> Unit = TooltipLazyParagraph(text)
        if (!NativeTooltip.attach(element.elementPanel, actualWidth, location, create)) {
            val creator = object : TooltipCreator {
                override fun isTooltipExpandable(tooltipParam: Any?) = false
                override fun getTooltipWidth(tooltipParam: Any?) = actualWidth
                override fun createTooltip(tooltip: TooltipMakerAPI, expanded: Boolean, tooltipParam: Any?) = create(tooltip)
            }
            element.parentElement.addTooltipTo(creator, element.elementPanel, location)
        }
        if (RefitSettings.dumpUiDiagnostics) {
            // The BooleanRef makes the mounted tree dump only on the element's first advance after
            // attachment.
            element.advance(TooltipDumpOnce(Ref.BooleanRef(), element))
        }
    }

    fun tooltip(element: LunaElement, text: String, width: Float, location: TooltipLocation) =
        tooltip(element, { text }, width, location)

    /**
     * Clamps preferred to between 1 and the available width minus twice the padding, and never
     * below 1. Negative padding counts as 0. Example: preferred 500, available 400 and padding 20
     * give 360.
     */
    fun constrainTooltipWidth(preferred: Float, availableWidth: Float, horizontalPadding: Float): Float =
        preferred.coerceAtLeast(1f).coerceAtMost((availableWidth - horizontalPadding.coerceAtLeast(0f) * 2f).coerceAtLeast(1f))

    fun tooltipWidth(preferred: Float): Float {
        val bounds = GameWindowLayout.resolve(Global.getSettings())
        val metrics = ResponsiveMetrics.forScreen(bounds.width, bounds.height)
        return constrainTooltipWidth(preferred, bounds.width, metrics.padding)
    }

    /**
     * scroll asks createUIElement for a scrolling element, which is where ScrollContent.scroller
     * comes from.
     */
    internal fun prepareElement(panel: CustomPanelAPI, width: Float, height: Float, scroll: Boolean = false): ElementDraft =
        ElementDraft(panel, panel.createUIElement(width, height, scroll))

    fun areaCheckbox(
        tip: TooltipMakerAPI,
        text: String,
        data: Any?,
        color: Color,
        width: Float,
        height: Float,
        leftAlign: Boolean = true,
        role: String = "filter",
        nativeFilterStyle: Boolean = false,
        fontPath: String? = null,
    ): ButtonAPI {
        // An explicit font path wins. The filter role picks a filter font from the text and
        // height, and other roles use their own font. The fallback filter colours apply only in
        // the vanilla colour style when nativeFilterStyle is set.
        tip.setAreaCheckboxFont(fontPath ?: if (role == "filter") Typography.filterFont(text, height) else Typography.font(role))
        val vanillaFilterFallback = RefitSettings.colorStyle == UiColorStyle.VANILLA && nativeFilterStyle
        val colors = if (vanillaFilterFallback) UiPalette.filterButtonFallback(color) else UiPalette.button(color)
        val button = tip.addAreaCheckbox(text, data, colors.base, colors.background, colors.bright, width, height, 0f, leftAlign)
        button.position.setSize(width, height)
        return button
    }

    /**
     * A checkbox-style "X" close button filling bounds on surface, with the localized close tooltip
     * below it. It sits on its own panel, whose plugin turns a press into onPressed.
     */
    fun closeButton(surface: CustomPanelAPI, bounds: LayoutRect, onPressed: () -> Unit) {
        val panel = Global.getSettings().createCustom(bounds.width, bounds.height, object : BaseCustomUIPanelPlugin() {
            override fun buttonPressed(buttonId: Any) {
                onPressed()
            }
        })
        val tip = panel.createUIElement(bounds.width, bounds.height, false)
        val button = areaCheckbox(tip, "X", "close", UiPalette.accent(), bounds.width, bounds.height, false)
        tooltip(button, tip, I18n.text("details.close"), LayoutDefinitions.filterTooltipWidth, TooltipLocation.BELOW)
        panel.addUIElement(tip).inTL(0f, 0f)
        surface.addComponent(panel).inTL(bounds.x, bounds.y)
    }

    /**
     * Takes a prepared root that is being discarded off the input surface: its inputs are
     * cancelled, and it is unmounted from its parent when that parent is host or lies under it.
     */
    fun removePrepared(host: UIComponentAPI, root: UIComponentAPI) {
        NativePanelTree.cancelInputs(root)
        val parent = root.parent ?: return
        if (parent === host || (host is UIPanelAPI && NativePanelTree.isMountedUnder(host, parent))) {
            NativePanelTree.unmount(parent, root)
        }
    }

    /**
     * Moves the cell left by one control inset and keeps its size. The matching icon bounds below
     * move right by the same inset.
     */
    fun areaCheckboxBounds(cell: LayoutRect): LayoutRect = LayoutRect(cell.x - LayoutDefinitions.nativeControlHorizontalInset, cell.y, cell.width, cell.height)

    /**
     * The title and its zero-argument autoSize are resolved now, so a missing one throws here
     * rather than on first write. The returned writer sets the text and then auto-sizes. Its shape
     * matches presentButtonTitle's writeText.
     */
    internal fun areaCheckboxTextWriter(button: ButtonAPI): (String) -> Unit {
        val title = buttonTitle(button) ?: error("Missing prepared area-checkbox title")
        val autoSize = GameAccess.getMethodsMatching(title, "autoSize", 0).singleOrNull()
            ?: error("Area-checkbox title cannot commit intrinsic size")
        return { text ->
            title.text = text
            autoSize.callOn(title)
        }
    }

    fun actionButtonBounds(cell: LayoutRect): LayoutRect = cell.copy()
    fun controlTextWidth(width: Float): Float = (width - LayoutDefinitions.buttonLabelReservedWidth).coerceAtLeast(1f)

    fun areaCheckboxIconBounds(width: Float, height: Float, requestedSize: Float): LayoutRect = buttonIconBounds(
        width,
        height,
        requestedSize,
    ).let { it.copy(x = it.x + LayoutDefinitions.nativeControlHorizontalInset) }

    /**
     * The icon is a square whose side is the smallest of the requested size, width and height, at
     * least 1, centred in the button. Example: 40 by 20 with a request of 32 gives a side of 20 at
     * (10, 0).
     */
    fun buttonIconBounds(width: Float, height: Float, requestedSize: Float): LayoutRect {
        val size = minOf(requestedSize, width, height).coerceAtLeast(1f)
        return LayoutRect((width - size) / 2f, (height - size) / 2f, size, size)
    }

    /**
     * Copies the button's final position into the inner button panel's position object through a
     * reflective set. current runs after each step, and the panel is returned.
     */
    internal fun prepareButtonPanel(button: ButtonAPI, current: () -> Unit): Any {
        current()
        val panel = GameAccess.invoke(button, "getButtonPanel") ?: error("native_button_panel_unavailable")
        current()
        val position = GameAccess.invoke(panel, "getPosition") ?: error("Required value was null.")
        current()
        val finalPosition = button.position
        current()
        GameAccess.invoke(position, "set", finalPosition)
        current()
        return panel
    }

    /**
     * The title comes from the button panel's getTitle when that panel exists. Otherwise it comes
     * from the one renderer-panel field value that has a zero-argument getTitle. Zero or several
     * such owners, or any other failure, return null.
     */
    internal fun buttonTitle(button: ButtonAPI): LabelAPI? = runCatching {
        val modelPanel = runCatching { GameAccess.invoke(button, "getButtonPanel") }.getOrNull()
        if (modelPanel != null) return@runCatching GameAccess.invoke(modelPanel, "getTitle") as? LabelAPI
        val rendererWrapper = GameAccess.invoke(button, "getRendererPanel") ?: error("Missing area-checkbox panel renderer")
        val renderers = GameAccess.getFieldsMatching(rendererWrapper, searchSuperclass = true)
            .filterNot { it.isStatic }
            .mapNotNull { it.get(rendererWrapper) }
            .filter { GameAccess.getMethodsMatching(it, "getTitle", 0).isNotEmpty() }
        GameAccess.invoke(renderers.singleOrNull() ?: error("Expected one area-checkbox title owner"), "getTitle") as? LabelAPI
    }.getOrNull()

    /**
     * Only labels of one exact class are read. Their font path is returned only if it lies under
     * graphics/fonts/, ends in .fnt, and has no ".." or backslash; otherwise the result is null.
     * The value feeds the title diagnostic.
     */
    internal fun fontResource(label: LabelAPI): String? = runCatching {
        if (label.javaClass.name != "com.fs.starfarer.ui.d") return@runCatching null
        (GameAccess.invoke(label, "getFont") as? String)
            ?.takeIf { it.startsWith("graphics/fonts/") && it.endsWith(".fnt") && !it.contains("..") && !it.contains('\\') }
    }.getOrNull()

    /**
     * Defaults to the TOP cut style. The size is forced and the x align offset zeroed so the tab
     * sits exactly in its cell.
     */
    fun folderTab(tip: TooltipMakerAPI, text: String, data: Any, width: Float, height: Float, cutStyle: CutStyle? = null): ButtonAPI {
        Typography.applyNativeButton(tip, height)
        val palette = UiPalette.button()
        val button = tip.addButton(text, data, palette.base, palette.background, Alignment.MID, cutStyle ?: CutStyle.TOP, width, height, 0f)
        button.position.setSize(width, height)
        button.position.setXAlignOffset(0f)
        return button
    }

    fun actionButton(tip: TooltipMakerAPI, text: String, data: Any, width: Float, height: Float, cutStyle: CutStyle? = null): ButtonAPI {
        Typography.applyNativeButton(tip, height)
        val palette = UiPalette.button()
        // Without a cut style the simpler addButton overload is used, which takes no alignment or
        // cut argument.
        val button = if (cutStyle == null) {
            tip.addButton(text, data, palette.base, palette.background, width, height, 0f)
        } else {
            tip.addButton(text, data, palette.base, palette.background, Alignment.MID, cutStyle, width, height, 0f)
        }
        button.position.setSize(width, height)
        button.position.setXAlignOffset(0f)
        return button
    }

    fun textField(tip: TooltipMakerAPI, width: Float, padding: Float = 0f, role: String = "body", height: Float? = null): TextFieldAPI {
        Typography.apply(tip, role)
        // An explicit height needs the overload that also takes the role's font. Otherwise the
        // default-height field is added.
        return if (height == null) tip.addTextField(width, padding) else tip.addTextField(width, height, Typography.font(role), padding)
    }

    fun fittedSubheading(
        parent: CustomPanelAPI,
        bounds: LayoutRect,
        text: String,
        help: String = text,
        tooltipWidth: Float = LayoutDefinitions.filterTooltipWidth,
        location: TooltipLocation = TooltipLocation.ABOVE,
    ) {
        val tip = parent.createUIElement(bounds.width, bounds.height, false)
        val fitted = Typography.fit(text, bounds.width, "heading")
        subheading(tip, fitted).apply {
            position.setXAlignOffset(0f)
            position.setSize(bounds.width, bounds.height)
            setAlignment(Alignment.LMID)
        }
        tip.heightSoFar = bounds.height
        tip.position.setSize(bounds.width, bounds.height)
        // A tooltip is attached to the label only when the text was truncated or the help text
        // differs. The element itself serves as the fallback host.
        if (fitted != text || help != text) tooltip(tip.prev, tip, help, tooltipWidth, location)
        parent.addUIElement(tip).inTL(bounds.x, bounds.y)
    }

    /**
     * Any failure, such as an unknown variant id, returns false instead of throwing. The ship list
     * holds a single member.
     */
    fun shipThumbnail(tip: TooltipMakerAPI, variantId: String, size: Float): Boolean = runCatching {
        val member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId)
        tip.addShipList(1, 1, size, UiPalette.accent(), listOf(member), 0f)
        true
    }.getOrDefault(false)

    fun shipThumbnail(tip: TooltipMakerAPI, variant: ShipVariantAPI, size: Float): Boolean = runCatching {
        val member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant)
        tip.addShipList(1, 1, size, UiPalette.accent(), listOf(member), 0f)
        true
    }.getOrDefault(false)

    fun fighterThumbnail(tip: TooltipMakerAPI, variantId: String, size: Float): Boolean = runCatching {
        val variant = Global.getSettings().getVariant(variantId)
        fighterThumbnail(tip, variant, size)
    }.getOrDefault(false)

    /**
     * The sprite is scaled so its longer side equals size, then centred. Example: a 60 by 30
     * sprite at size 40 becomes 40 by 20 at (0, 10). The divisor is at least 1, so a zero-sized
     * sprite cannot divide by zero. true means image appended a component.
     */
    fun fighterThumbnail(tip: TooltipMakerAPI, variant: ShipVariantAPI, size: Float): Boolean = runCatching {
        val path = variant.hullSpec.spriteName
        val sprite = Global.getSettings().getSprite(path)
        val scale = size / maxOf(sprite.width, sprite.height).coerceAtLeast(1f)
        image(tip, path, sprite.width * scale, sprite.height * scale, (size - sprite.width * scale) / 2f, (size - sprite.height * scale) / 2f) != null
    }.getOrDefault(false)

    /**
     * On plain tooltip elements the panel is pinned at x 0 and at the height measured before it
     * was added. NativeTooltipFlow positions its own children.
     */
    fun addMeasuredCustom(tip: TooltipMakerAPI, panel: CustomPanelAPI, padding: Float = 0f) {
        val top = tip.heightSoFar + padding
        val component = tip.addCustom(panel, padding)
        if (tip !is NativeTooltipFlow) component.position.inTL(0f, top).setXAlignOffset(0f)
    }

    fun scrollContent(panel: CustomPanelAPI, width: Float, height: Float, preferredContentHeight: Float = height): ScrollContent =
        scrollContent(panel, scrollBounds(width, height, preferredContentHeight))

    /**
     * The viewport is at least 1 by 1. The content is at least as tall as the viewport, and its
     * width comes from SidebarLayout for that viewport width.
     */
    private fun scrollBounds(width: Float, height: Float, preferredContentHeight: Float): ContentBox {
        val viewportWidth = width.coerceAtLeast(1f)
        val viewportHeight = height.coerceAtLeast(1f)
        val contentWidth = SidebarLayout.contentWidth(viewportWidth)
        return ContentBox(
            LayoutRect(0f, 0f, viewportWidth, viewportHeight),
            LayoutRect(0f, 0f, contentWidth, preferredContentHeight.coerceAtLeast(viewportHeight)),
        )
    }

    fun scrollContent(panel: CustomPanelAPI, bounds: ContentBox): ScrollContent = ScrollContent(
        prepareElement(panel, bounds.viewport.width, bounds.viewport.height, scroll = true),
        bounds,
    )

    /**
     * Measures with the viewport height, creates a scrolling element, and passes the element's
     * native widthSoFar to NativeTooltipFlowLayout. A measuring failure is logged when diagnostics
     * are on and then rethrown.
     */
    internal fun detailScrollContent(panel: CustomPanelAPI, width: Float, height: Float): ScrollContent {
        val measured = scrollBounds(width, height, height)
        val draft = prepareElement(panel, measured.viewport.width, measured.viewport.height, scroll = true)
        val nativeWidth = draft.element.widthSoFar
        val bounds = try {
            NativeTooltipFlowLayout.measure(measured, nativeWidth)
        } catch (error: Throwable) {
            if (RefitSettings.dumpUiDiagnostics) runCatching {
                RFDebugLog.diagnostic(
                    "detail_flow",
                    "details",
                    RFDebugLog.lifecycle(panel, "detail-flow"),
                    "details",
                    "prepare",
                    "failure",
                    error.message,
                    mapOf(
                        "viewportWidth" to width,
                        "nativeWidth" to nativeWidth,
                    ),
                )
            }
            throw error
        }
        // The presented element is a NativeTooltipFlow, so callers write into the flow. The plain
        // attach overload rejects flows, so this content must be attached as a ScrollContent.
        return ScrollContent(draft, bounds, NativeTooltipFlow(draft.element, bounds)).also {
            if (RefitSettings.dumpUiDiagnostics) runCatching {
                RFDebugLog.diagnostic(
                    "detail_flow",
                    "details",
                    RFDebugLog.lifecycle(panel, "detail-flow"),
                    "details",
                    "prepare",
                    "success",
                    null,
                    mapOf(
                        "viewportWidth" to width,
                        "nativeWidth" to nativeWidth,
                        "contentX" to it.bounds.content.x,
                        "contentWidth" to it.bounds.content.width,
                        "nativeTableColumnGap" to 3f,
                        "alignment" to "symmetric-native-flow",
                    ),
                )
            }
        }
    }

    fun autoScrollContent(panel: CustomPanelAPI, width: Float, height: Float, preferredContentHeight: Float = height): ScrollContent {
        val viewportWidth = width.coerceAtLeast(1f)
        val viewportHeight = height.coerceAtLeast(1f)
        val contentHeight = preferredContentHeight.coerceAtLeast(viewportHeight)
        // A scrollbar is added only when the content exceeds the viewport by more than half a
        // unit, which absorbs rounding. Example: a viewport of 300 with content of 300.4 gets no
        // scroller, while 301 gets one. The content width is computed with the same flag.
        val needsScrollbar = preferredContentHeight > viewportHeight + .5f
        return ScrollContent(
            prepareElement(panel, viewportWidth, viewportHeight, scroll = needsScrollbar),
            ContentBox(
                LayoutRect(0f, 0f, viewportWidth, viewportHeight),
                LayoutRect(0f, 0f, SidebarLayout.contentWidth(viewportWidth, needsScrollbar), contentHeight),
            ),
        )
    }

    /**
     * Mounts through the draft, so only the creating panel is accepted and only once.
     */
    fun attach(panel: CustomPanelAPI, content: ScrollContent, x: Float = 0f, y: Float = 0f) = content.mount(panel, x, y)

    fun attach(panel: CustomPanelAPI, content: TooltipMakerAPI, x: Float = 0f, y: Float = 0f) {
        // Flow elements are refused here because they have to be mounted through their
        // ScrollContent.
        require(content !is NativeTooltipFlow) { "native_detail_flow_requires_scroll_owner" }
        panel.addUIElement(content).inTL(x, y)
    }
}
