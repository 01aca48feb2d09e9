/*
 * Draws a hit-testable line chart comparing up to two damage-over-time series, with a text
 * readout, axis labels and two legend summaries. The caller invokes update with new point lists,
 * which rescales both axes and rewrites the labels. The plot panel's plugin then runs each frame:
 * processInput stores the mouse position, advance turns it into a hovered time and refreshes the
 * readout, and render draws the grid, an optional armor marker, both series and the hover line in
 * raw GL. When armorMaximum is given, the x axis is read as a percentage, the readout reports
 * armor, and series B is drawn dashed.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.awt.Color
import java.util.Locale
import kotlin.math.max
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.*
import calvavo.game.ui.NativeControls
import calvavo.geometry.RectGeometry
import calvavo.localization.I18n
import calvavo.ui.layout.ChartContentLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal class TargetTestDpsChart(
    private val width: Float,
    height: Float = 160f,
    private val armorMaximum: Float? = null,
    private val armorFloor: Float = 0.05f,
) {
    private var seriesA: List<TargetTestDpsSeries.Point> = emptyList()
    private var seriesB: List<TargetTestDpsSeries.Point> = emptyList()
    /**
     * X-axis extent in seconds (or percent in armor mode); update keeps it at least 1 so division
     * by span never hits zero.
     */
    private var span = 1f
    /**
     * Y-axis ceiling that all dps values are scaled against; set only by update through
     * TargetTestChartReadout.ceiling.
     */
    private var maximum = 1.0
    private var averageA: Double? = null
    private var averageB: Double? = null
    private val summaries = mutableListOf<LabelAPI>()
    /**
     * Full, untruncated legend strings: the legend tooltips read them, and summary compares
     * against them to skip re-fitting unchanged text.
     */
    private val legendTexts = arrayOf(" ", " ")
    private val yLabels = mutableListOf<LabelAPI>()
    private val xLabels = mutableListOf<LabelAPI>()
    private val readout: LabelAPI
    private val plot: CustomPanelAPI
    /**
     * Last mouse position seen by processInput, in screen coordinates; NaN until the first move
     * event arrives.
     */
    private var pointerX = Float.NaN
    private var pointerY = Float.NaN
    /**
     * X-axis value under the pointer while it is inside the graph rectangle, otherwise null.
     */
    private var hover: Float? = null
    /**
     * Palette and label key for the first series; series B always uses "B".
     */
    private var firstSide = "A"
    private val labelHeight = LayoutDefinitions.sectionHeadingHeight
    /**
     * Margins are reserved for the widest expected y label ("00000.0") and x label ("100%"), each
     * padded by the control inset on both sides.
     */
    private val layout = ChartContentLayout.measure(
        width,
        height,
        labelHeight,
        Typography.measure("00000.0", "body") + LayoutDefinitions.nativeControlHorizontalInset * 2f,
        Typography.measure("100%", "body") + LayoutDefinitions.nativeControlHorizontalInset * 2f,
        TargetTestSpacing.contentGap,
    )
    val panel: CustomPanelAPI = Global.getSettings().createCustom(width, height, null)

    private val leftInset = layout.graph.x
    // Layout uses top-down coordinates; rendering needs the graph's offset from the plot's bottom edge.
    private val bottomInset = layout.plot.height - layout.graph.y - layout.graph.height
    private val plotHeight = layout.plot.height
    private val graphWidth = layout.graph.width
    private val graphHeight = layout.graph.height

    init {
        // Passing the index makes label wrap each summary in its own panel with a legend tooltip;
        // index 0 starts in series A's colour, which update may later change.
        layout.summaries.forEachIndexed { index, cell ->
            summaries += label(panel, cell.width, cell.x, cell.y, UiPalette.targetTestSeries(if (index == 0) "A" else "B"), index)
        }
        // The plugin's methods share pointerX, pointerY and hover: processInput writes the
        // pointer, advance derives hover from it, and render draws from hover.
        plot = Global.getSettings().createCustom(width, plotHeight, object : BaseCustomUIPanelPlugin() {
            override fun processInput(events: List<InputEventAPI>?) {
                events?.forEach { event ->
                    if (event.isMouseMoveEvent) {
                        pointerX = event.x
                        pointerY = event.y
                    }
                }
            }

            override fun advance(amount: Float) {
                val position = plot.position
                // Hover is the fraction of graph width times span. Example: graph width 200,
                // pointer 50 px right of the graph's left edge, span 40 gives 10.
                hover = if (RectGeometry.contains(
                        position.x + leftInset, position.y + bottomInset, graphWidth, graphHeight,
                        pointerX, pointerY,
                    )
                ) ((pointerX - position.x - leftInset) / graphWidth) * span else null
                // Without a hover, the readout shows the later of the two series' last sample
                // times.
                val readoutSeconds = hover ?: maxOf(seriesA.lastOrNull()?.seconds ?: 0f, seriesB.lastOrNull()?.seconds ?: 0f)
                // Chooses the text in this order: armor readout, hint when both series are empty,
                // single-series text, or both series. In armor mode the x value is a percent, so
                // armorMaximum 1500 at 40 gives armor 600.
                val text = if (armorMaximum != null) I18n.text(
                    if (seriesB.isEmpty()) "targetTest.armorCurve.readoutSingle" else "targetTest.armorCurve.readout",
                    "armor" to number((armorMaximum * readoutSeconds / 100f).toDouble()),
                    "a" to (TargetTestChartReadout.value(seriesA, readoutSeconds)?.let { number(it) } ?: "\u2014"),
                    "b" to (TargetTestChartReadout.value(seriesB, readoutSeconds)?.let { number(it) } ?: "\u2014"),
                ) else if (seriesA.isEmpty() && seriesB.isEmpty()) I18n.text("targetTest.chart.hint")
                else if (seriesB.isEmpty()) I18n.text(
                    "targetTest.chart.hoverSingle", "seconds" to number(readoutSeconds.toDouble()),
                    "side" to firstSide,
                    "a" to (TargetTestChartReadout.value(seriesA, readoutSeconds)?.let { number(it) } ?: "\u2014"),
                )
                else I18n.text(
                    "targetTest.chart.hover", "seconds" to number(readoutSeconds.toDouble()),
                    "a" to (TargetTestChartReadout.value(seriesA, readoutSeconds)?.let { number(it) } ?: "\u2014"),
                    "b" to (TargetTestChartReadout.value(seriesB, readoutSeconds)?.let { number(it) } ?: "\u2014"),
                )
                // Assigns the text only when it has changed, so an unchanged readout is not reset
                // on every frame.
                if (readout.text != text) readout.text = text
            }

            override fun render(alphaMult: Float) {
                val position = plot.position
                val left = position.x + leftInset
                val bottom = position.y + bottomInset
                // Saving all GL attributes and popping them in finally restores the blend, texture
                // and line state even if drawing throws.
                glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
                try {
                    glDisable(GL_TEXTURE_2D)
                    glEnable(GL_BLEND)
                    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                    glEnable(GL_LINE_SMOOTH)
                    renderColor(alphaMult, UiPalette.detailMuted(), 0.3f)
                    glLineWidth(1f)
                    glBegin(GL_LINES)
                    repeat(3) { index ->
                        val y = bottom + graphHeight * index / 2f
                        glVertex2f(left, y); glVertex2f(left + graphWidth, y)
                    }
                    glVertex2f(left, bottom); glVertex2f(left, bottom + graphHeight); glEnd()
                    armorMaximum?.let {
                        renderColor(alphaMult, UiPalette.reportNote(), 0.65f)
                        glBegin(GL_LINES)
                        // The armor floor is a fraction, so it is multiplied by 100 to match the
                        // percent axis; the default 0.05 puts the marker at 5.
                        glVertex2f(renderX(left, armorFloor * 100f), bottom); glVertex2f(renderX(left, armorFloor * 100f), bottom + graphHeight); glEnd()
                    }
                    renderLine(alphaMult, left, bottom, seriesA, firstSide); renderLine(alphaMult, left, bottom, seriesB, "B")
                    hover?.let {
                        renderColor(alphaMult, UiPalette.detailValue(), 0.65f)
                        glLineWidth(1f)
                        glBegin(GL_LINES)
                        glVertex2f(renderX(left, it), bottom); glVertex2f(renderX(left, it), bottom + graphHeight); glEnd()
                    }
                } finally {
                    glPopAttrib()
                }
            }

            private fun renderColor(alphaMult: Float, color: Color, opacity: Float = 1f) {
                GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, opacity * alphaMult)
            }

            // Example: span 40 and 10 seconds give left plus a quarter of graph width; values
            // outside the span are clamped to the edges.
            private fun renderX(left: Float, seconds: Float): Float = left + graphWidth * (seconds / span).coerceIn(0f, 1f)

            // Values above maximum are clamped to the top of the graph rather than drawn outside
            // it.
            private fun renderY(bottom: Float, value: Double): Float = bottom + graphHeight * (value / maximum).toFloat().coerceIn(0f, 1f)

            private fun renderLine(alphaMult: Float, left: Float, bottom: Float, points: List<TargetTestDpsSeries.Point>, side: String) {
                if (points.isEmpty()) return
                renderColor(alphaMult, UiPalette.targetTestSeries(side))
                glLineWidth(2f)
                // Only series B in armor mode is dashed, matching the dashed style that update
                // gives the second summary.
                if (armorMaximum != null && side == "B") {
                    // Dashed: draw only the first half of each segment.
                    glBegin(GL_LINES)
                    points.zipWithNext().forEach { (from, to) ->
                        val x0 = renderX(left, from.seconds); val y0 = renderY(bottom, from.dps)
                        val x1 = renderX(left, to.seconds); val y1 = renderY(bottom, to.dps)
                        // Each segment is drawn from its start to its midpoint, which leaves a gap
                        // over the second half.
                        glVertex2f(x0, y0); glVertex2f((x0 + x1) / 2f, (y0 + y1) / 2f)
                    }
                    glEnd()
                    return
                }
                glBegin(GL_LINE_STRIP)
                points.forEach { glVertex2f(renderX(left, it.seconds), renderY(bottom, it.dps)) }
                glEnd()
            }
        })
        // The y and x labels are then added to plot, so their layout coordinates are relative to
        // the plot, not to the outer panel.
        panel.addComponent(plot).inTL(layout.plot.x, layout.plot.y)
        layout.yLabels.forEach { yLabels += label(plot, it.width, it.x, it.y, UiPalette.detailMuted()) }
        layout.xLabels.forEach { xLabels += label(plot, it.width, it.x, it.y, UiPalette.detailMuted()) }
        readout = label(panel, layout.readout.width, layout.readout.x, layout.readout.y, UiPalette.detailMuted())
    }

    /**
     * With a legend index, the label sits at x, top inside its own sub-panel and gets a tooltip
     * that reads legendTexts when it is shown, so later updates appear in it. Otherwise the
     * element is placed directly on parent. Either way the label starts as a single space.
     */
    private fun label(parent: CustomPanelAPI, w: Float, x: Float, top: Float, color: Color, legend: Int? = null): LabelAPI {
        val created = if (legend == null) parent else Global.getSettings().createCustom(w, labelHeight, null).also { parent.addComponent(it).inTL(x, top) }
        val tip = created.createUIElement(w, labelHeight, false)
        val result = NativeControls.paragraph(tip, " ", color = color)
        created.addUIElement(tip).inTL(if (legend == null) x else 0f, if (legend == null) top else 0f)
        if (legend != null) NativeControls.tooltip(created, tip, 420f, TooltipMakerAPI.TooltipLocation.BELOW) {
            NativeControls.paragraph(it, legendTexts[legend], "tooltip")
        }
        return result
    }

    /**
     * Nothing is plotted until this runs. Averages need a positive duration, and in this code they
     * affect only the y scale, so a high average can lift maximum above every plotted point.
     */
    fun update(first: List<TargetTestDpsSeries.Point>, second: List<TargetTestDpsSeries.Point> = emptyList(), seconds: Float, totalA: Double? = null, totalB: Double? = null, durationA: Float = seconds, durationB: Float = seconds, nameA: String = "A", nameB: String = "B", side: String = "A") {
        firstSide = side; summaries[0].setColor(UiPalette.targetTestSeries(side))
        seriesA = first; seriesB = second; span = max(1f, seconds)
        averageA = totalA?.takeIf { durationA > 0f }?.div(durationA); averageB = totalB?.takeIf { durationB > 0f }?.div(durationB)
        maximum = TargetTestChartReadout.ceiling(max((seriesA + seriesB).maxOfOrNull { it.dps } ?: 0.0, max(averageA ?: 0.0, averageB ?: 0.0)))
        // Labels run from top to bottom: a maximum of 200 gives 200.0, 100.0 and 0.0.
        yLabels.forEachIndexed { index, text -> text.text = number(maximum * (2 - index) / 2) }
        // Example: span 40 makes index 3 read "24.0s"; in armor mode index 3 reads "60%".
        xLabels.forEachIndexed { index, text -> text.text = if (armorMaximum != null) "${index * 20}%" else number(span.toDouble() * index / 5) + "s" }
        summaries[0].text = summary(0, seriesA, nameA, false); summaries[1].text = summary(1, seriesB, nameB, armorMaximum != null)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. Values of 100000 and up use two
     * significant digits, so 123456 prints as 1.2e+05.
     */
    private fun number(value: Double): String = String.format(
        Locale.ROOT,
        if (value >= 100_000) "%.2g" else "%.1f",
        value,
    )

    /**
     * Returns a blank space for an empty series. If the full text is unchanged, it returns the
     * label's current text. Otherwise it stores the full text for the tooltip and returns a copy
     * fitted to the cell width minus the insets.
     */
    private fun summary(index: Int, points: List<TargetTestDpsSeries.Point>, name: String, dashed: Boolean): String {
        val full = if (points.isEmpty()) " " else I18n.text(
            "targetTest.chart.legend",
            "name" to name,
            "style" to I18n.text(if (dashed) "targetTest.chart.dashed" else "targetTest.chart.solid"),
        )
        if (legendTexts[index] == full) return summaries[index].text
        legendTexts[index] = full
        return Typography.fit(full, layout.summaries[index].width - LayoutDefinitions.nativeControlHorizontalInset * 2f, "body")
    }

}
