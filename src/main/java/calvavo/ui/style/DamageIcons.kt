/*
 * Lays out and loads the four damage-type icons for compact layouts. enabled decides whether icon
 * presentation applies, and demand sizes a square-cell grid to fit the width. buildGrid turns that
 * demand into grid geometry for four items. path resolves each icon's sprite and returns null when
 * icons are off or loading fails, while fallback supplies localized text for the same index.
 */
package calvavo.ui.style

import com.fs.starfarer.api.Global

import kotlin.ranges.coerceAtLeast

import calvavo.api.ui.UiNodeStyle
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGridGeometry

object DamageIcons {
    /**
     * keys and fallbackKeys are parallel by index 0..3. fallback indexes directly and throws
     * outside that range, while path uses getOrNull and returns null instead.
     */
    private val keys = listOf("icon_kinetic", "icon_high_explosive", "icon_energy", "icon_fragmentation")
    private val fallbackKeys = listOf(
        "damage.iconFallback.kinetic",
        "damage.iconFallback.highExplosive",
        "damage.iconFallback.energy",
        "damage.iconFallback.fragmentation",
    )

    internal data class GridDemand(val columns: Int, val cellHeight: Float, val width: Float)

    internal fun demand(
        metrics: ResponsiveMetrics,
        width: Float,
        measuredSize: Float? = null,
        columns: Int = LayoutDefinitions.damageGridColumns,
    ): GridDemand {
        val count = columns.coerceAtLeast(1)
        // Each cell's share of the width after the gaps, never below 1. For example, width 100,
        // gap 4 and 4 columns give (100-12)/4 = 22.
        val availableCell = ((width - metrics.buttonGap * (count - 1)) / count).coerceAtLeast(1f)
        // A measured size is used only if it is finite and positive; otherwise the configured
        // button size is scaled by metrics.scale.
        val preferredSize = measuredSize?.takeIf { it.isFinite() && it > 0f }
            ?: LayoutDefinitions.damageIconButtonSize * metrics.scale
        val size =
            if (enabled(metrics)) preferredSize.coerceAtMost(availableCell)
            else metrics.rowHeight
        return GridDemand(
            columns = count,
            cellHeight = size,
            width = if (enabled(metrics)) size * count + metrics.buttonGap * (count - 1) else width,
        )
    }

    fun fallback(index: Int): String = I18n.text(fallbackKeys[index])

    fun enabled(metrics: ResponsiveMetrics): Boolean =
        metrics.compact && LayoutDefinitions.compactDamagePresentation == "icon"

    internal fun buildGrid(
        metrics: ResponsiveMetrics,
        width: Float,
        measuredSize: Float? = null,
        columns: Int = LayoutDefinitions.damageGridColumns,
        id: String = "damageBtns",
    ): UiGridGeometry {
        val demand = demand(metrics, width, measuredSize, columns)
        return UiGridGeometry.create(
            id = id,
            count = 4,
            columns = demand.columns,
            height = demand.cellHeight,
            gap = metrics.buttonGap,
            style = UiNodeStyle(preferredWidth = demand.width, minWidth = demand.width),
        )
    }

    fun path(index: Int, metrics: ResponsiveMetrics): String? {
        if (!enabled(metrics)) return null
        val key = keys.getOrNull(index) ?: return null
        // stage records whether resolving the sprite name or loading the texture failed, so the
        // diagnostic entry can tell them apart.
        var stage = "resolve"
        return try {
            val path = Global.getSettings().getSpriteName("ui", key)
                ?.takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException("missing_sprite_name")
            stage = "load"
            Global.getSettings().loadTexture(path)
            path
        } catch (error: Throwable) {
            RFDebugLog.diagnostic(
                "ui_icon",
                "picker",
                null,
                key,
                stage,
                "fallback",
                "icon_load_failed",
                mapOf(
                    "errorType" to error.javaClass.simpleName,
                    "fallback" to "text",
                    "preset" to LayoutDefinitions.activeLayoutPreset,
                ),
            )
            null
        }
    }
}
