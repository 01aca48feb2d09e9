/*
 * Builds a panel that pairs a pie chart of damage shares with a legend table of channel,
 * percentage and damage amount, plus a total row and an optional status note. The legend is filled
 * first at a provisional height, so the layout from TargetTestDamageShareLayout can size both
 * cells from the legend's real content height. The pie is drawn every frame with immediate-mode
 * OpenGL from the share's sectors. Slices and legend percentages both take their color from
 * color(index), so they match by channel index. A geometry map records the sizes, cells and share
 * data that were used.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.awt.Color
import java.util.Locale
import org.lwjgl.opengl.GL11
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.TableLayout
import calvavo.ui.style.UiPalette

/**
 * Native CustomPanel pie chart and legend table for a target-test damage share.
 */
internal class TargetTestDamagePieChart(
    width: Float,
    val share: TargetTestDamageShare,
) {
    private companion object {
        /**
         * Vertex count for a full circle; a slice gets a proportional part, e.g. a portion of 0.25
         * gets ceil(0.25 × 120) = 30 segments.
         */
        const val SEGMENTS = 120
    }

    val panel: CustomPanelAPI
    val geometry: Map<String, Any?>

    init {
        val gap = TargetTestSpacing.contentGap
        // Only the width is known at this point, so the legend width comes from here and the
        // height is settled later by measure.
        val prepared = TargetTestDamageShareLayout.prepare(width, gap)
        val legendWidth = prepared.legendWidth
        // 200 is a provisional height; both the container and the element are resized to the
        // measured legend cell further down.
        val legendContainer = Global.getSettings().createCustom(legendWidth, 200f, null)
        val legend = legendContainer.createUIElement(legendWidth, 200f, false)
        val headers = listOf(
            I18n.text("targetTest.damageShare.channel"),
            I18n.text("targetTest.damageShare.percent"),
            I18n.text("targetTest.damageShare.damage"),
        )
        val columns = TableLayout.columns(legendWidth, listOf(0.38f, 0.27f, 0.35f))
        val table = NativeControls.beginReportTable(legend, headers, columns)
        share.amounts.forEachIndexed { index, amount ->
            val fraction = share.fractions.getOrNull(index)
            val percent = when {
                fraction == null -> "\u2014"
                // Nonzero shares that would round to "0.0%" show "<0.1%" instead, e.g. 0.0004
                // gives "<0.1%", while exactly 0.0 still prints "0.0%".
                fraction > 0.0 && fraction < 0.001 -> "<0.1%"
                else -> String.format(Locale.ROOT, "%.1f%%", fraction * 100.0)
            }
            // The percentage cell uses the slice color for that index, so the legend also serves
            // as the pie's key; negative or non-finite amounts show a dash.
            legend.addRow(
                Alignment.LMID, UiPalette.reportLabel(),
                share.labels.getOrNull(index) ?: I18n.text(TargetTestDamageShare.keys[index]),
                Alignment.RMID, color(index), percent,
                Alignment.RMID, UiPalette.reportValue(),
                amount.takeIf { it.isFinite() && it >= 0.0 }?.let { number(it) } ?: "\u2014",
            )
        }
        // The total is only shown when the accounting is complete and finite.
        val total = share.total?.takeIf { !share.incomplete && it.isFinite() && it >= 0.0 }
        // The total row leaves the percentage cell empty and puts the total in the damage column.
        legend.addRow(
            Alignment.LMID, UiPalette.reportNote(), I18n.text("targetTest.damageShare.total"),
            Alignment.RMID, UiPalette.reportNote(), "",
            Alignment.RMID, UiPalette.reportValue(), total?.let { number(it) } ?: "\u2014",
        )
        table.finish()
        // Precedence matters: incomplete accounting is reported even when a total exists, and an
        // unknown total is reported before a zero total.
        val note = when {
            share.incomplete -> I18n.text("targetTest.accounting.incomplete")
            share.total == null -> I18n.text("targetTest.damageShare.unknown")
            share.total == 0.0 -> I18n.text("targetTest.damageShare.empty")
            else -> null
        }
        note?.let { NativeControls.paragraph(legend, it, color = UiPalette.reportNote()) }
        legendContainer.addUIElement(legend).inTL(0f, 0f)
        // The real content height of the legend, including any note, drives the final panel height
        // and the cell positions.
        val placed = prepared.measure(legend.heightSoFar)
        val cells = placed.cells
        // Fails with IllegalStateException if the layout does not provide both a "pie" and a
        // "legend" cell.
        val pieCell = checkNotNull(cells["pie"])
        val legendCell = checkNotNull(cells["legend"])
        legendContainer.position.setSize(legendCell.width, legendCell.height)
        legend.position.setSize(legendCell.width, legendCell.height)

        panel = Global.getSettings().createCustom(width, placed.height, null)
        // lateinit lets the render callback read pie's position even though the plugin object is
        // built before createCustom returns the panel.
        lateinit var pie: CustomPanelAPI
        pie = Global.getSettings().createCustom(pieCell.width, pieCell.height, object : BaseCustomUIPanelPlugin() {
            override fun render(alphaMult: Float) {
                val pos = pie.position
                val cx = pos.x + pos.width / 2f
                val cy = pos.y + pos.height / 2f
                // The radius is inset by 3 pixels from the smaller side, e.g. a 100×80 cell gives
                // a radius of 37.
                val radius = minOf(pos.width, pos.height) / 2f - 3f
                if (radius <= 0f) return
                // Saving and restoring all attributes keeps the texture, blend and line-width
                // changes from leaking into other UI rendering; the finally block restores them
                // even if drawing throws.
                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
                try {
                    GL11.glDisable(GL11.GL_TEXTURE_2D)
                    GL11.glEnable(GL11.GL_BLEND)
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                    // With no fractions, only an outline circle in the note color is drawn.
                    if (share.fractions.isEmpty()) {
                        tint(alphaMult, UiPalette.reportNote())
                        GL11.glLineWidth(1f)
                        GL11.glBegin(GL11.GL_LINE_LOOP)
                        repeat(SEGMENTS) { i -> vertex(cx, cy, radius, i.toDouble() / SEGMENTS) }
                        GL11.glEnd()
                    } else {
                        share.sectors().forEachIndexed { index, sector ->
                            val start = sector.first.toDouble()
                            val portion = sector.second.toDouble()
                            if (portion <= 0.0) return@forEachIndexed
                            tint(alphaMult, color(index))
                            // At least one segment, so a very small slice still produces a visible
                            // triangle.
                            val segmentCount = maxOf(1, kotlin.math.ceil(portion * SEGMENTS).toInt())
                            GL11.glBegin(GL11.GL_TRIANGLE_FAN)
                            GL11.glVertex2f(cx, cy)
                            // segmentCount + 1 vertices include both edges of the slice, closing
                            // the fan exactly at start + portion.
                            repeat(segmentCount + 1) { step ->
                                vertex(cx, cy, radius, start + portion * step / segmentCount)
                            }
                            GL11.glEnd()
                        }
                    }
                } finally {
                    GL11.glPopAttrib()
                }
            }
        })
        panel.addComponent(pie).inTL(pieCell.x, pieCell.y)
        panel.addComponent(legendContainer).inTL(legendCell.x, legendCell.y)
        // totalColumn 2 is the index of the damage column in the column widths recorded here.
        geometry = mapOf(
            "style" to "damage-share-pie",
            "width" to width,
            "height" to placed.height,
            "cells" to cells,
            "amounts" to share.amounts,
            "total" to share.total,
            "fractions" to share.fractions,
            "scope" to "window-and-tail",
            "channelOrder" to share.channelIds,
            "includesAbsorption" to share.includesAbsorption,
            "incomplete" to share.incomplete,
            "legendColumnWidths" to columns,
            "totalColumn" to 2,
            "nativeDpsChanged" to false,
            "geometryOwner" to "ui-tree-damage-share",
        )
    }

    /**
     * Every index from 3 upward shares the absorption color.
     */
    fun color(index: Int): Color = when (index) {
        0 -> UiPalette.targetTestSeries("B")
        1 -> UiPalette.targetTestSeries("A")
        2 -> UiPalette.targetTestHullDamage()
        else -> UiPalette.targetTestAbsorption()
    }

    private fun number(value: Double): String {
        return String.format(Locale.ROOT, "%.1f", value)
    }

    private fun tint(alphaMult: Float, color: Color) {
        // Only alphaMult sets the opacity; the Color's own alpha channel is ignored.
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alphaMult)
    }

    // Fractions run clockwise starting from the top of the circle.
    private fun vertex(cx: Float, cy: Float, radius: Float, fraction: Double) {
        // Fraction 0 maps to π/2, the top of the circle, and fraction 0.25 maps to angle 0, the
        // point (cx + radius, cy).
        val angle = Math.PI / 2.0 - fraction * Math.PI * 2.0
        GL11.glVertex2f(cx + radius * Math.cos(angle).toFloat(), cy + radius * Math.sin(angle).toFloat())
    }
}
