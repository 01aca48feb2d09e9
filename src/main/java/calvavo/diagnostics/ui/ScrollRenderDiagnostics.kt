/*
 * Builds a throttled diagnostic record of OpenGL state and native scroll-panel layout around one
 * viewport render. A caller binds a geometry reader, then calls observe for each render phase. A
 * "viewport_before" phase opens a sample at most once per second, and each later phase appends a
 * GL snapshot. "viewport_after" packages the stages with the bound geometry and emits them only
 * when their string form differs from the last emitted record. close drops all state and the
 * emitter, so later calls do nothing; the companion builds the native and GL maps.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import calvavo.configuration.RefitSettings
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeControls
import calvavo.game.ui.actualRect
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.geometry.ScreenRect

/** Samples GL and native scroll state around a viewport render at most once per second, emitting only changed results. */
class ScrollRenderDiagnostics(
    private val enabled: () -> Boolean = { RefitSettings.dumpUiDiagnostics },
    private val clock: () -> Long = { System.nanoTime() },
    private val readGl: () -> Map<String, Any?> = ::glSnapshot,
    emit: (Map<String, Any?>) -> Unit,
) : AutoCloseable {
    // Nullable so close can release the emitter and no record can be sent afterwards.
    private var output: ((Map<String, Any?>) -> Unit)? = emit
    // While this is null, observe never opens a sample, so bind must run before any output
    // appears.
    private var geometry: (() -> Map<String, Any?>?)? = null
    // Starting at Long.MIN_VALUE means the first accepted "viewport_before" always samples,
    // because no clock value is below it.
    private var nextSample = Long.MIN_VALUE
    // Non-null only between an accepted "viewport_before" and its "viewport_after"; all other
    // phases are dropped while it is null.
    private var stages: MutableList<Map<String, Any?>>? = null
    // Holds the toString of the last emitted record, which is used to suppress duplicates.
    private var signature: String? = null
    private var closed = false

    fun bind(readGeometry: () -> Map<String, Any?>) {
        // After close, binding is ignored, so a closed instance stays inert.
        if (!closed) geometry = readGeometry
    }

    fun observe(phase: String, alpha: Float) {
        // Any exception from the settings, the clock or the emitter is caught here, so it never
        // reaches the render code; that sample is simply lost.
        runCatching {
            if (closed || !enabled()) {
                // Disabling diagnostics partway through a render discards the partial stages.
                stages = null
                return
            }
            if (phase == "viewport_before") {
                // Every "viewport_before" discards an unfinished sample first, even when
                // throttling then rejects the new one.
                stages = null
                val now = clock()
                if (geometry == null || now < nextSample) return
                // With now at 5e9 ns, the next sample is allowed from 6e9 ns; a before phase at
                // 5.5e9 returns with stages null.
                nextSample = now + 1_000_000_000L
                stages = ArrayList()
            }
            val current = stages ?: return
            // Caps a sample at eight stages; once the cap is reached, later phases, including the
            // closing one, add no entry but still reach the emit step.
            if (current.size < 8) current += mapOf(
                "phase" to phase,
                "incomingAlpha" to alpha,
                "gl" to runCatching { readGl() }.getOrElse { mapOf("observationError" to it.javaClass.simpleName) }
            )
            if (phase == "viewport_after") {
                stages = null
                val fields = mapOf<String, Any?>(
                    "stages" to current.toList(),
                    "geometry" to runCatching { geometry?.invoke() }.getOrElse { mapOf("observationError" to it.javaClass.simpleName) }
                )
                // Equality of the string form decides change; any differing GL value, alpha or
                // identity hash produces a new emission.
                val key = fields.toString()
                if (key != signature) {
                    signature = key
                    output?.invoke(fields)
                }
            }
        }
    }

    override fun close() {
        closed = true
        geometry = null
        stages = null
        signature = null
        output = null
    }

    companion object {
        private const val SPACE = "framebuffer_pixel"
        private const val NATIVE_SPACE = "screen_logical"
        private const val NATIVE_ORIGIN = "bottom_left"

        fun nativeSnapshot(host: UIComponentAPI, content: NativeControls.ScrollContent): Map<String, Any?> {
            val viewport = host.actualRect()
            val scroller = content.scroller
            // The reflective call is wrapped, so a missing or failing method appears as an error
            // name instead of aborting the snapshot.
            val shadow = runCatching { scroller?.let { GameAccess.invoke(it, "getMaxShadowHeight") } }
            // Walk up to six parents, recording each child's position among its siblings.
            var child: UIComponentAPI = host
            val ancestry = ArrayList<Map<String, Any?>>()
            // An identity set stops the walk from revisiting a component if the parent chain loops
            // back.
            val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
            repeat(6) {
                if (seen.add(child)) {
                    val parent = child.getParent()
                    if (parent != null) {
                        val siblings = parent.getChildrenCopy()
                        // If the child is absent from its parent's list, index is -1. In that case
                        // every sibling is listed from index 0, and with 30 siblings "truncated"
                        // is true (30 - (-1) - 1 = 30 > 24).
                        val index = siblings.indexOfFirst { it === child }
                        ancestry += mapOf(
                            "child" to node(viewport, child, index),
                            "parent" to node(viewport, parent),
                            "siblingCount" to siblings.size,
                            "laterSiblings" to siblings.drop((index + 1).coerceAtLeast(0)).take(24)
                                .mapIndexed { offset, value -> node(viewport, value, index + 1 + offset) },
                            "truncated" to (siblings.size - index - 1 > 24)
                        )
                        // When there is no parent, child stays the same, seen.add fails on later
                        // passes, and the remaining iterations do nothing.
                        child = parent
                    }
                }
            }
            // Insertion-ordered maps keep the key order fixed, so the string signature compares
            // stably between frames.
            return linkedMapOf(
                "space" to NATIVE_SPACE,
                "origin" to NATIVE_ORIGIN,
                "host" to node(viewport, host),
                "body" to node(viewport, content.element),
                "scroller" to scroller?.let { node(viewport, it) },
                "offset" to scroller?.yOffset,
                "maxShadowHeight" to shadow.getOrNull(),
                "shadowObservationError" to shadow.exceptionOrNull()?.javaClass?.simpleName,
                "scrollChildren" to (scroller as? UIPanelAPI)?.getChildrenCopy()?.take(24)
                    ?.mapIndexed { index, value -> node(viewport, value, index) },
                "plannedViewport" to plannedRect(content.bounds.viewport),
                "plannedContent" to plannedRect(content.bounds.content),
                "ancestors" to ancestry,
                "ancestryLimit" to 6,
                "siblingLimit" to 24,
                "orderMeaning" to "native_child_list_not_pixel_proof"
            )
        }

        /** Reads the current fixed-function GL state. */
        private fun glSnapshot(): Map<String, Any?> {
            // Each buffer holds 16 entries, though only the first four are read.
            val mask = BufferUtils.createByteBuffer(16)
            GL11.glGetBoolean(GL11.GL_COLOR_WRITEMASK, mask)
            val color = BufferUtils.createFloatBuffer(16)
            GL11.glGetFloat(GL11.GL_CURRENT_COLOR, color)
            return linkedMapOf(
                "space" to SPACE,
                "scissorEnabled" to GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                "scissorBox" to ints(GL11.GL_SCISSOR_BOX, 4),
                "viewport" to ints(GL11.GL_VIEWPORT, 4),
                "blendEnabled" to GL11.glIsEnabled(GL11.GL_BLEND),
                "blendSource" to GL11.glGetInteger(GL11.GL_BLEND_SRC),
                "blendDestination" to GL11.glGetInteger(GL11.GL_BLEND_DST),
                "depthTest" to GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                "depthWrite" to GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                "depthFunction" to GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                "alphaTest" to GL11.glIsEnabled(GL11.GL_ALPHA_TEST),
                "alphaFunction" to GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC),
                "stencilTest" to GL11.glIsEnabled(GL11.GL_STENCIL_TEST),
                "texture2d" to GL11.glIsEnabled(GL11.GL_TEXTURE_2D),
                "stencilFunction" to GL11.glGetInteger(GL11.GL_STENCIL_FUNC),
                "stencilReference" to GL11.glGetInteger(GL11.GL_STENCIL_REF),
                "colorMask" to List(4) { mask[it] != 0.toByte() },
                "currentColor" to List(4) { color[it] }
            )
        }

        private fun plannedRect(value: LayoutRect) =
            mapOf("x" to value.x, "y" to value.y, "w" to value.width, "h" to value.height)

        /**
         * Reads the queried GL integer array and keeps its first count values.
         */
        private fun ints(name: Int, count: Int): List<Int> =
            BufferUtils.createIntBuffer(16).also { GL11.glGetInteger(name, it) }.let { b -> List(count) { b[it] } }

        /**
         * index is null for nodes outside any child list; plugin is reported only for custom
         * panels; the overlap check compares the component's actual rectangle with the host
         * viewport.
         */
        private fun node(viewport: ScreenRect, value: UIComponentAPI, index: Int? = null): Map<String, Any?> {
            val plugin = (value as? CustomPanelAPI)?.plugin
            return linkedMapOf(
                "index" to index,
                "identity" to System.identityHashCode(value),
                "type" to value.javaClass.name,
                "bounds" to ComponentDiagnostics.bounds(value),
                "plugin" to plugin?.javaClass?.name,
                "intersectsViewport" to RectGeometry.overlaps(viewport, value.actualRect())
            )
        }
    }
}
