/*
 * Builds a fixed-size blueprint icon panel that tries to draw the game's own cargo rendering of a
 * special item and falls back to a plain image. create builds the fallback tooltip first, then,
 * when nativeSafe allows, a native tooltip showing a one-item cargo. A shared Guard records the
 * first exception from building, advancing or rendering the native tooltip, after which only the
 * fallback is advanced and drawn. Skipped or failed native rendering is logged through RFDebugLog.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.campaign.SpecialItemData
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import org.lwjgl.opengl.GL11
import calvavo.diagnostics.RFDebugLog

object NativeBlueprintIcon {
    // Wing ids under the ship_bp kind are not rendered through the native cargo icon.
    fun nativeSafe(kind: String, target: String): Boolean =
        kind != "ship_bp" || !target.endsWith("_wing")

    fun create(kind: String, target: String, fallbackIcon: String, width: Float, height: Float): CustomPanelAPI {
        // One Guard serves construction, advance and render, so a failure in any of them switches
        // this panel to the fallback for good.
        val guard = Guard()
        // panel and fallback are lateinit because the plugin's closures capture them before they
        // are assigned after createCustom returns.
        lateinit var panel: CustomPanelAPI
        var nativeTip: TooltipMakerAPI? = null
        lateinit var fallback: TooltipMakerAPI
        panel = Global.getSettings().createCustom(width, height, object : BaseCustomUIPanelPlugin() {
            override fun advance(amount: Float) {
                nativeTip?.let { tip ->
                    guard.run(
                        block = { tip.advance(amount) },
                        failure = { reportFailure(target, kind, it) },
                    )
                }
                // Errors from the fallback are swallowed by runCatching and never logged.
                if (nativeTip == null || guard.failed) {
                    runCatching { fallback.advance(amount) }
                }
            }

            override fun render(alphaMult: Float) {
                // Pushing every attribute bit and popping in finally keeps GL state changed by
                // either tooltip from leaking into later drawing, even when render throws.
                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
                try {
                    nativeTip?.let { tip ->
                        guard.run(
                            block = {
                                tip.position.setLocation(panel.position.x, panel.position.y)
                                tip.render(alphaMult)
                            },
                            failure = { reportFailure(target, kind, it) },
                        )
                    }
                    if (nativeTip == null || guard.failed) {
                        runCatching {
                            fallback.position.setLocation(panel.position.x, panel.position.y)
                            fallback.render(alphaMult)
                        }
                    }
                } finally {
                    GL11.glPopAttrib()
                }
            }
        })
        fallback = panel.createUIElement(width, height, false)
        if (fallbackIcon.isNotBlank()) {
            NativeControls.image(fallback, fallbackIcon, width, height, 0f, 0f)
        }
        if (nativeSafe(kind, target)) {
            // nativeTip is assigned only after every step succeeds, so an exception partway
            // through leaves it null and the fallback is drawn instead.
            guard.run({
                val cargo = Global.getFactory().createCargo(false)
                cargo.addSpecial(SpecialItemData(kind, target), 1f)
                val tip = panel.createUIElement(width, height, false)
                tip.setForceProcessInput(false)
                tip.showCargo(cargo, 1, false, 0f, height, 0f)
                nativeTip = tip
            }, { reportFailure(target, kind, it) })
        } else {
            RFDebugLog.diagnostic(
                "dialog-api",
                "catalog",
                null,
                target,
                "blueprint-icon-fallback",
                "fallback",
                "native_type_ambiguity",
                mapOf("kind" to kind),
            )
        }
        return panel
    }

    /**
     * Only the exception's simple class name is logged, not its message.
     */
    private fun reportFailure(target: String, kind: String, error: Exception) {
        RFDebugLog.diagnostic(
            "dialog-api",
            "catalog",
            null,
            target,
            "blueprint-icon-fallback",
            "fallback",
            "native_icon_failed",
            mapOf("kind" to kind, "error" to error.javaClass.simpleName),
        )
    }

    // Runs blocks until the first exception; after that it stays failed and skips further blocks.
    class Guard {
        var failed: Boolean = false
            private set

        fun run(block: () -> Unit, failure: (Exception) -> Unit) {
            // Once failed, later blocks are skipped. Only Exception is caught, and the failure
            // callback runs inside runCatching so an error while reporting cannot escape.
            if (failed) return
            try {
                block()
            } catch (error: Exception) {
                failed = true
                runCatching { failure(error) }
            }
        }
    }
}
