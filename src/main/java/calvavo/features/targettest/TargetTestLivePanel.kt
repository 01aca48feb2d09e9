/*
 * Keeps an on-screen live readout for a target test: a framed panel of text rows with a DPS chart,
 * and a separate countdown overlay. Each display is a Surface that owns a custom root panel and a
 * UI tree. The tree's external-content bindings create the labels and the chart while it mounts.
 * After that, update and updateCountdown only rewrite label text, move roots and feed the chart.
 * The panel is built in a staging slot and swapped in only after mounting succeeds. The caller
 * drives drawing through render and renderCountdown, and close tears every surface down.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeState
import calvavo.api.ui.UiTrees
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.style.UiPalette

/**
 * observe receives an event name and a map of attributes for each notable step, such as panel
 * creation or a failed root preparation.
 */
internal class TargetTestLivePanel(private val observe: (String, Map<String, Any?>) -> Unit) {
    /**
     * panel is the surface currently shown. preparing holds a replacement while it is built, and
     * countdown is the overlay surface.
     */
    private var panel: Surface? = null
    private var preparing: Surface? = null
    private var countdown: Surface? = null

    /**
     * renderCalls counts render calls that actually drew the panel, and close resets it to zero.
     */
    var renderCalls = 0L
        private set

    /**
     * A Surface acts as its tree's owner, so once close marks it retired, isContentActive turns
     * false. The mounting flag makes close throw while a root or tree is still being built.
     */
    private class Surface(val width: Float, val height: Float) : AutoCloseable, UiTreeOwner {
        lateinit var root: CustomPanelAPI
            private set
        var tree: UiTreeHandle? = null
        val labels = mutableListOf<LabelAPI>()
        var chart: TargetTestDpsChart? = null
        private var mounting = false
        private var retired = false

        override fun isContentActive(): Boolean = !retired

        override fun action(value: UiTreeAction) {
            // The live displays take no input, so any tree action is an error.
            error("live_panel_is_passive")
        }

        fun prepareRoot(width: Float, height: Float, failure: (Throwable) -> Unit) {
            // A root can be prepared only once per surface, and never on a closed or mounting
            // surface.
            check(!mounting && !retired && !::root.isInitialized)
            try {
                mounting = true
                root = try {
                    Global.getSettings().createCustom(width, height, null)
                } finally {
                    mounting = false
                }
                // This catches a close that arrived while createCustom ran. That close marks the
                // surface retired even though it throws on mounting.
                check(!retired) { "live_panel_closed_during_root_prepare" }
            } catch (error: Throwable) {
                // The failure callback runs with its own errors swallowed, so the original error
                // is always the one rethrown.
                runCatching { failure(error) }
                throw error
            }
        }

        fun mount(description: UiTreeDescription, bindings: UiTreeBindings) {
            check(!mounting && !retired && tree == null)
            mounting = true
            try {
                // The tree is given the whole root as its budget and this surface as owner, in
                // native drive mode.
                tree = UiTrees.mount(
                    root,
                    UiBudget(0f, 0f, root.position.width, root.position.height),
                    description,
                    this,
                    UiTreeDriveMode.NATIVE,
                    bindings,
                )
            } catch (error: UiTreeMountException) {
                // A failed mount hands back a partial handle. Storing it lets a later close
                // release whatever was built.
                tree = error.cleanup
                throw error
            } finally {
                mounting = false
            }
        }

        override fun close() {
            // Setting retired before the mounting check means that even a close which throws
            // leaves the surface inactive.
            retired = true
            check(!mounting) { "live_panel_close_during_prepare" }
            tree?.close()
            tree = null
            labels.clear()
            chart = null
        }
    }

    /**
     * The lease ends at no-op lifecycle hooks and reports the full budget height, because the
     * Surface closes the tree and drops its labels and chart itself.
     */
    private fun passive(context: UiContentPreparation) = object : UiContentLease {
        override val contentHeight = context.budget.height
        override fun deactivate() = Unit
        override fun reactivate() = Unit
        override fun close() = Unit
    }

    private fun updateCountdown(text: String?): LayoutRect? {
        // A null text removes the overlay and returns no frame, so nothing is drawn.
        if (text == null) {
            countdown?.close()
            countdown = null
            return null
        }
        val settings = Global.getSettings()
        val bounds = GameWindowLayout.resolve(settings)
        val frame = TargetTestLivePanelView.countdownFrame(bounds.width, bounds.height)
        // The surface is built only on the first call. Later calls reuse it with the size from
        // that first frame and only move it.
        if (countdown == null) {
            val surface = Surface(frame.width, frame.height)
            countdown = surface
            // If preparation throws, countdown still holds this surface. Every later non-null call
            // then fails the state check below until close.
            surface.prepareRoot(frame.width, frame.height) { error ->
                observe(
                    "live-root-preparation-failed",
                    mapOf("surface" to "countdown", "retained" to true, "errorType" to error.javaClass.simpleName),
                )
            }
            surface.mount(
                TargetTestLivePanelView.countdownDescription(frame),
                UiTreeBindings(
                    mapOf("countdown" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val body =
                                context.surface.createUIElement(context.budget.width, context.budget.height, false)
                            // The binding captures the first text. The label is then kept in step
                            // by the text comparison below.
                            surface.labels += NativeControls.paragraph(
                                body,
                                text,
                                "reportHero",
                                UiPalette.detailValue(),
                            ).apply { setAlignment(Alignment.MID) }
                            context.surface.addUIElement(body).inTL(0f, 0f)
                            return passive(context)
                        }
                    }),
                ),
            )
        }
        val panel = checkNotNull(countdown)
        // This requires exactly one mounted label. single() throws if the binding did not run or
        // ran twice.
        check(panel.tree?.state() == UiTreeState.ACTIVE) { "countdown_preparation_incomplete" }
        val label = panel.labels.single()
        if (label.text != text) {
            label.text = text
        }
        // The location is reapplied on every call, so the overlay follows the frame for the
        // current window bounds.
        panel.root.position.setLocation(frame.x, frame.y)
        return frame
    }

    fun renderCountdown(text: String?) {
        // Drawing happens only when updateCountdown produced a frame, meaning the text was not
        // null.
        val frame = updateCountdown(text) ?: return
        val panel = countdown ?: return
        val centerX = frame.x + frame.width / 2f
        val centerY = frame.y + frame.height / 2f
        GL11.glPushMatrix()
        try {
            // Draw the countdown at double size, scaled around its center.
            GL11.glTranslatef(centerX, centerY, 0f)
            GL11.glScalef(2f, 2f, 1f)
            // The net map is p to center + 2·(p − center). For example, with x = 100 and width 200
            // the center is 200, so the edges at 100 and 300 are drawn at 0 and 400.
            GL11.glTranslatef(-centerX, -centerY, 0f)
            panel.root.render(1f)
        } finally {
            // Popping in finally restores the GL matrix even if rendering throws.
            GL11.glPopMatrix()
        }
    }

    fun update(
        rows: List<String>,
        amount: Float,
        series: List<TargetTestDpsSeries.Point> = emptyList(),
        seconds: Float = 10f,
        totalDamage: Double? = null,
        weaponName: String = "A",
        side: String = "A",
    ) {
        val settings = Global.getSettings()
        val bounds = GameWindowLayout.resolve(settings)
        // preparing is cleared only after a successful build. After a failed build, every update
        // throws here until close.
        check(preparing == null) { "live_panel_cleanup_pending" }
        // Rebuild the panel when the row count or the window size changes.
        if (panel == null || panel!!.labels.size != rows.size || panel!!.width != bounds.width || panel!!.height != bounds.height) {
            // The surface records the window bounds for the rebuild test, while its root takes the
            // smaller view frame size.
            val view = TargetTestLivePanelView.describe(bounds.width, bounds.height, rows.size)
            val surface = Surface(bounds.width, bounds.height)
            preparing = surface
            surface.prepareRoot(view.frame.width, view.frame.height) { error ->
                observe(
                    "live-root-preparation-failed",
                    mapOf("surface" to "panel", "retained" to true, "errorType" to error.javaClass.simpleName),
                )
            }
            surface.root.position.setLocation(view.frame.x, view.frame.y)
            val background = surface.root.createUIElement(view.frame.width, view.frame.height, false)
            // The framed background is added before the tree mounts, so it sits beneath the row
            // and chart content.
            NativeControls.surface(
                background,
                view.frame.width,
                view.frame.height,
                UiPalette.detailValue(),
                UiPalette.detailSurface(),
            )
            surface.root.addUIElement(background).inTL(0f, 0f)
            // Rows are bound as live-0, live-1 and so on. Row 0 uses the heading style, and the
            // rest use body style.
            val bindings = rows.mapIndexed<String, Pair<String, UiExternalContent>> { index, text ->
                "live-$index" to object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        val body =
                            context.surface.createUIElement(context.budget.width, context.budget.height, false)
                        // Labels are appended in the order their bindings are prepared. The update
                        // loop below indexes them by row number.
                        surface.labels += NativeControls.paragraph(
                            body,
                            text,
                            if (index == 0) "heading" else "body",
                            UiPalette.detailValue(),
                        )
                        context.surface.addUIElement(body).inTL(0f, 0f)
                        return passive(context)
                    }
                }
            }.toMap().toMutableMap()
            // The chart gets its own binding and is created at the size of the budget the tree
            // assigns it.
            bindings["dps-chart"] = object : UiExternalContent {
                override fun prepare(context: UiContentPreparation): UiContentLease {
                    val chart = TargetTestDpsChart(
                        context.budget.width,
                        context.budget.height,
                    )
                    surface.chart = chart
                    context.surface.addComponent(chart.panel).inTL(0f, 0f)
                    return passive(context)
                }
            }
            surface.mount(view.description, UiTreeBindings(bindings))
            // The old panel is closed only after the new tree has mounted. If mounting throws, the
            // previous panel stays shown.
            panel?.close()
            panel = surface
            preparing = null
            observe(
                "live-panel-created",
                mapOf("frame" to view.frame, "rows" to rows.size, "independent" to true, "backend" to "UI_TREES"),
            )
        }
        val active = checkNotNull(panel)
        check(active.tree?.state() == UiTreeState.ACTIVE) { "live_panel_preparation_incomplete" }
        rows.forEachIndexed { index, text ->
            val label = active.labels[index]
            if (label.text != text) {
                label.text = text
            }
        }
        val liveChart = active.chart
        if (liveChart != null) {
            // seconds serves as both the elapsed time and the chart window. The title joins side
            // and weapon name, for example "A A" with the defaults.
            liveChart.update(
                series,
                seconds = seconds,
                totalA = totalDamage,
                durationA = seconds,
                nameA = "$side $weaponName",
                side = side,
            )
        }
        // advance is called on every update, including ones that rebuilt the panel.
        active.root.advance(amount)
    }

    fun render() {
        val active = panel ?: return
        // Nothing is drawn, and renderCalls stays the same, unless the panel is still live and its
        // tree is fully active.
        if (active.isContentActive() && active.tree?.state() == UiTreeState.ACTIVE) {
            active.root.render(1f)
            renderCalls++
        }
    }

    fun close() {
        renderCalls = 0L
        val failures = mutableListOf<Throwable>()
        // Each surface is closed in its own runCatching, so one failure does not stop the others.
        // A field whose close threw keeps its surface.
        runCatching {
            panel?.close()
            panel = null
        }.onFailure(failures::add)
        runCatching {
            preparing?.close()
            preparing = null
        }.onFailure(failures::add)
        runCatching {
            countdown?.close()
            countdown = null
        }.onFailure(failures::add)
        failures.firstOrNull()?.let { primary ->
            failures.drop(1).filterNot { it === primary }.forEach(primary::addSuppressed)
            throw primary
        }
    }
}
