/*
 * Layout metrics, layout trees, picker geometry and the UI-tree geometry engine, through the
 * objects the pickers and panels call.
 */
package calvavo.layout

import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.layout.ColorLabLayout
import calvavo.ui.layout.FilterSectionLayout
import calvavo.ui.layout.LayoutConstraints
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutMetricRegistry
import calvavo.ui.layout.LayoutSchemaParser
import calvavo.ui.layout.OptionalRail
import calvavo.ui.layout.PickerChromeLayout
import calvavo.ui.layout.PickerKind
import calvavo.ui.layout.PickerLayoutSpecs
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.QueryViewLayout
import calvavo.ui.layout.RailSide
import calvavo.ui.layout.ToolbarScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Properties

/**
 * Tests the layout layer through its public objects. PickerLayoutSpecs resolves built-in presets
 * per picker. LayoutSchemaParser validates layout tree JSON against registered metric keys.
 * LayoutDefinitions chooses between packaged and external property files and normalizes metric
 * pairs held in LayoutMetricRegistry. Pure measure functions place picker chrome, query rows, the
 * colour lab panel, filter sections and rectangles. The registry is global, so every test ends by
 * resetting it.
 */
class LayoutEngineTest {
    @AfterEach
    fun restoreMetrics() {
        LayoutMetricRegistry.reset()
    }

    /**
     * Writes each registered metric as key=default, one per line, in properties-file form. The
     * result serves as the typed defaults that the packaged file is compared against.
     */
    private fun defaultsText(): String =
        LayoutMetricRegistry.specs.joinToString("\n") { "${it.key}=${it.defaultValue}" }

    @Test
    fun `built-in picker trees give usable specs for both pickers`() {
        // The preset name goes in lower case and comes back as the id NORMAL.
        val weapon = PickerLayoutSpecs.resolve(PickerKind.WEAPON, "normal")
        assertEquals("NORMAL", weapon.id)
        assertEquals(RailSide.LEFT, weapon.railSide)
        // The search row spans the chrome and the action row only the results.
        assertEquals(ToolbarScope.FIRST_ROW_FULL, weapon.toolbarScope)
        assertFalse(weapon.forceSingleColumn)
        val properties = weapon.group(PickerSlot.WEAPON_PROPERTIES)!!
        assertEquals("weapon-properties", properties.filterLayout?.titleTrack)
        assertTrue(properties.shortTitles)
        // An unknown preset name still resolves. The wing spec lists exactly five slots in the
        // order below.
        val wing = PickerLayoutSpecs.resolve(PickerKind.WING, "unknown preset")
        assertEquals(ToolbarScope.FULL_CHROME, wing.toolbarScope)
        assertEquals(
            listOf(PickerSlot.TOOLBAR, PickerSlot.RAIL, PickerSlot.RESULT_HEADER, PickerSlot.RESULT_LIST, PickerSlot.DETAIL_OVERLAY),
            wing.slots,
        )
    }

    @Test
    fun `layout tree files may reference the registered picker and hull mod metrics only`() {
        // The tree names two registered metrics and one unregistered one. Only bogus.metric may
        // produce an error, and that error alone makes the result invalid.
        val result = LayoutSchemaParser.parse(
            """{"version":5,"layouts":{"normal":{"weapon":{"type":"column","id":"r","style":
               {"minWidth":"picker.sidebar.minWidth","preferredWidth":"hullmod.table.preferredWidth","maxWidth":"bogus.metric"}}}}}""",
        )
        assertFalse(result.valid)
        val messages = result.errors.map { "${it.path}: ${it.message}" }
        assertTrue(messages.any { "'bogus.metric'" in it }, messages.toString())
        assertTrue(messages.none { "picker.sidebar.minWidth" in it || "hullmod.table.preferredWidth" in it }, messages.toString())
        // Input that is not JSON yields a single error at the root path $.
        assertEquals("$", LayoutSchemaParser.parse("{not json").errors.single().path)
    }

    @Test
    fun `an invalid external metric file falls back to the packaged copy`() {
        // The packaged text holds only pickerSidebarMinWidth=200, which differs from the typed
        // defaults. With baseline set, the choice is marked packaged and records that mismatch as
        // its fallback reason.
        val choice = LayoutDefinitions.chooseProperties("calvavo_layout_default.properties", "pickerSidebarMinWidth=200", defaultsText(), baseline = true)!!
        assertTrue(choice.packaged)
        assertEquals("calvavo_layout_default.properties differs from typed defaults", choice.fallbackReason)
        // The user file is taken as given, and layoutPreset survives because allowLayoutPreset is
        // true.
        val user = LayoutDefinitions.chooseProperties("calvavo_layout.properties", "layoutPreset=compact\npickerSidebarMinWidth=300", null, allowLayoutPreset = true)!!
        assertFalse(user.packaged)
        assertEquals("compact", user.properties.getProperty("layoutPreset"))
    }

    @Test
    fun `a metric value continued on the next line is read whole`() {
        // The line ends in a backslash, so java.util.Properties joins it with the next line and
        // drops that line's leading spaces, giving 300.
        val user = LayoutDefinitions.chooseProperties("calvavo_layout.properties", "pickerSidebarMinWidth=\\\n    300", null)!!
        assertEquals("300", user.properties.getProperty("pickerSidebarMinWidth"))
    }

    @Test
    fun `metric layers apply in order and paired metrics are normalized`() {
        // A minimum of 300 above a maximum of 250 is a conflicting pair. normalize lifts the
        // maximum to 300, and the preferred width lands at 300 as well; after reset it returns to
        // its default of 272.
        LayoutMetricRegistry.apply(Properties().apply { setProperty("pickerSidebarMinWidth", "300"); setProperty("pickerSidebarMaxWidth", "250") }, "user")
        LayoutDefinitions.normalize()
        assertEquals(300f, LayoutDefinitions.pickerSidebarMaxWidth)
        assertEquals(300f, LayoutDefinitions.pickerSidebarPreferredWidth)
        LayoutMetricRegistry.reset()
        assertEquals(272f, LayoutDefinitions.pickerSidebarPreferredWidth)
    }

    @Test
    fun `picker chrome drops columns until results and rail fit`() {
        // The expected numbers fit 100-wide columns with a gap of 10 and an 80-wide left rail
        // under a 300 maximum. Three columns need 320 before the rail, so one is dropped. Two
        // columns need 2*100+10 = 210, and the results start at 80+10 = 90, ending exactly at 300.
        val chrome = PickerChromeLayout.measure(100f, 3, 10f, OptionalRail(RailSide.LEFT, true, 80f), LayoutConstraints(maxWidth = 300f))
        assertEquals(2, chrome.columns)
        assertEquals(90f, chrome.resultsX)
        assertEquals(210f, chrome.resultsWidth)
        assertEquals(0f, chrome.railX)
        // On the right side the rail sits at 300-80 = 220.
        val right = PickerChromeLayout.measure(100f, 3, 10f, OptionalRail(RailSide.RIGHT, true, 80f), LayoutConstraints(maxWidth = 300f))
        assertEquals(220f, right.railX)
        // forceSingle overrides twoColumns.
        assertEquals(1, PickerChromeLayout.resolveColumns(twoColumns = true, forceSingle = true))
    }

    @Test
    fun `query row gives the editor what the gap and submit button leave`() {
        // From 300, taking the gap of 10 and the 60-wide submit leaves 230 for the editor, and the
        // submit starts at 230+10 = 240. Without the button, the editor fills the whole row.
        val (editor, submit) = QueryViewLayout.row(300f, 24f, 60f, 100f, 10f)
        assertEquals(LayoutRect(0f, 0f, 230f, 24f), editor)
        assertEquals(LayoutRect(240f, 0f, 60f, 24f), submit)
        assertEquals(listOf(LayoutRect(0f, 0f, 300f, 24f)), QueryViewLayout.row(300f, 24f, 60f, 100f, 10f, showSubmitButton = false))
    }

    @Test
    fun `colour lab panel sits at the trailing edge of the host`() {
        // The panel's x is 1000-8-224, so it sits 8 in from the host's right edge. The first
        // controls cell at (8, 8) is measured from the panel's own origin, not the host's.
        val plan = ColorLabLayout.measure(1000f, 4, 2)
        assertEquals(224f, plan.panel.width)
        assertEquals(94f, plan.panel.height)
        assertEquals(1000f - 8f - 224f, plan.panel.x)
        val first = plan.cell("controls", 0)
        assertEquals(8f, first.x)
        assertEquals(8f, first.y)
        assertEquals(18f, first.height)
    }

    @Test
    fun `stacked filter sections sit below the heading offset, spaced by the gap`() {
        val layout = FilterLayout()
        val first = FilterSectionLayout.build("a", 200f, 2, 40f, 20f, 16f, null, 0f, 4f, 6f, layout, UiVisibility.VISIBLE)
        val second = FilterSectionLayout.build("b", 200f, 1, 40f, 20f, 16f, null, 0f, 4f, 6f, layout, UiVisibility.VISIBLE)
        // Gap 8 and heading offset 30. placed reads positions from the arranged tree, so measure
        // and arrange come first.
        val tree = FilterSectionLayout.stack(listOf(first, second), 8f, 30f)
        tree.measure(200f)
        tree.arrange(0f, 0f, 200f)
        val a = first.placed(tree, 5f, 100f)
        val b = second.placed(tree, 5f, 100f)
        // 130 is the y of 100 passed to placed plus the 30 heading offset. b starts 8 below a's
        // bottom edge, at the x of 5 passed in.
        assertEquals(130f, a.bounds.y)
        assertEquals(2, a.buttons.size)
        assertEquals(a.bounds.y + a.bounds.height + 8f, b.bounds.y)
        assertEquals(5f, b.bounds.x)
    }

    @Test
    fun `enclosing rectangle reaches the origin only when asked`() {
        val rects = listOf(LayoutRect(2f, 3f, 4f, 5f), LayoutRect(8f, 1f, 2f, 2f))
        // The rectangles span x 2 to 10 and y 1 to 8. With includeOrigin the box starts at (0, 0),
        // giving 10 by 8; without it, it starts at (2, 1), giving 8 by 7.
        assertEquals(LayoutRect(0f, 0f, 10f, 8f), RectGeometry.enclosing(rects, includeOrigin = true))
        assertEquals(LayoutRect(2f, 1f, 8f, 7f), RectGeometry.enclosing(rects))
        // They do not overlap: the first ends at x 6 and the second begins at 8.
        assertFalse(RectGeometry.overlaps(rects[0], rects[1]))
    }
}
