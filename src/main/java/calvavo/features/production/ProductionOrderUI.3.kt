/*
 * Builds a production panel plan from a width, height and source-tag groups by fetching the
 * "production" schema root and passing it to ProductionOrderLayout; the runtime path also caches
 * under a locale-and-font key and maps layout errors to panel failures.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.localization.I18n
import calvavo.ui.layout.ConfiguredPanelLayout
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography

// Runtime metrics lookup and the layout entry points that build a production panel plan.
object ProductionOrderUI {

    /**
     * Scales metrics to the game window size resolved from global settings, unlike the fixed 1600
     * by 900 default in layout.
     */
    internal fun runtimeMetrics(): ResponsiveMetrics {
        val window = GameWindowLayout.resolve(Global.getSettings())
        return ResponsiveMetrics.forScreen(window.width, window.height)
    }

    /**
     * Measures without caching, so every call recomputes the plan.
     */
    internal fun layout(
        width: Float,
        height: Float,
        groups: List<Group>,
        metrics: ResponsiveMetrics = ResponsiveMetrics.forScreen(1600f, 900f)
    ): ProductionOrderLayoutPlan? {
        val root = LayoutSchemaRegistry.panel("production") ?: return null
        return ProductionOrderLayout.measure(root, width, height, groups, metrics)
    }

    internal fun runtimeLayout(
        width: Float,
        height: Float,
        groups: List<Group>,
        metrics: ResponsiveMetrics,
        onFailure: (ConfiguredPanelLayout.Failure) -> Unit = {}
    ): ProductionOrderLayoutPlan? {
        // With no registered schema this returns null before onFailure can run.
        val root = LayoutSchemaRegistry.panel("production") ?: return null
        // Cache key: the measured layout depends on locale and tree font.
        val contract = "${I18n.locale}:${Typography.font("tree")}"
        // Text errors become message-only failures, Node errors keep their path, and any other
        // error maps to null.
        return ProductionOrderLayout.cachedMeasure(root, width, height, groups, metrics, contract, onFailure) { err: Any? ->
            when (err) {
                is LayoutError.Text -> ConfiguredPanelLayout.Failure(err.message)
                is LayoutError.Node -> ConfiguredPanelLayout.Failure(err.path, err.message)
                else -> null
            }
        }
    }

}
