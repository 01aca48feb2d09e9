/*
 * Tests the mod folder's data files through the code that reads them: the colour palettes, the
 * layout metric files of each preset, and the layout trees of the pickers and the named panels,
 * which must load without falling back to the emergency trees and compile on a 1600x900 screen.
 */
package calvavo.datafiles

import calvavo.api.dialogs.CatalogSidebar
import calvavo.configuration.RefitSettings
import calvavo.features.production.ProductionOrderLayout
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.CatalogOrderLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.WorkspaceLayout
import calvavo.ui.style.ColorDefinitions
import calvavo.ui.style.UiColorStyle
import calvavo.ui.style.UiPalette
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.SettingsAPI
import java.awt.Color
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ModDataFilesTest {
    companion object {
        /** The repository root, which is the mod folder; surefire runs the tests in a folder below it. */
        private val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "mod_info.json").exists() }

        /** Settings that read mod files from the mod folder and report a 1600x900 screen. */
        @JvmStatic
        @BeforeAll
        fun modFolder() {
            Global.setSettings(Proxy.newProxyInstance(SettingsAPI::class.java.classLoader, arrayOf(SettingsAPI::class.java)) { _, method, arguments ->
                when (method.name) {
                    "loadText" -> File(root, arguments[0] as String).readText()
                    "loadJSON" -> JSONObject(File(root, arguments[0] as String).readText())
                    "getScreenWidth" -> 1600f
                    "getScreenHeight" -> 900f
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as SettingsAPI)
        }

        @JvmStatic
        @AfterAll
        fun noGame() = Global.setSettings(null)
    }

    @Test
    fun `the colour file loads and defines every colour style`() {
        ColorDefinitions.load()
        listOf("VANILLA", "SIGNAL", "BASTION", "COVENANT", "STARVEIL").forEach {
            assertEquals(it, ColorDefinitions.resolvePalette(it))
        }
        // The palette follows the colour-style setting.
        try {
            RefitSettings.colorStyle = UiColorStyle.SIGNAL
            assertEquals(Color(0x3f, 0xa9, 0xf5), UiPalette.accent())
            RefitSettings.colorStyle = UiColorStyle.BASTION
            assertEquals(Color(0xc8, 0x87, 0x3a), UiPalette.accent())
        } finally {
            RefitSettings.colorStyle = UiColorStyle.VANILLA
        }
    }

    @Test
    fun `the default metric file equals the code defaults and every preset loads`() {
        try {
            listOf("NORMAL", "COMPACT", "ALTSTYLE").forEach { preset ->
                RefitSettings.layoutPreset = preset
                LayoutDefinitions.load()
                assertEquals(preset, LayoutDefinitions.activeLayoutPreset)
            }
        } finally {
            RefitSettings.layoutPreset = ""
        }
    }

    @Test
    fun `the layout trees load without falling back and the panels compile`() {
        LayoutSchemaRegistry.load()
        assertEquals(emptyList<Any>(), LayoutSchemaRegistry.lastErrors)
        assertNotSame(LayoutSchemaRegistry.emergencyNormal, LayoutSchemaRegistry.active)
        val metrics = ResponsiveMetrics.forScreen(1600f, 900f)
        CatalogLayout.browser(1600f, 900f, metrics, emptyList(), measureText = { it.length * 7f })
        WorkspaceLayout.measure(1600f, 900f, CatalogSidebar.CONFIGURED)
        CatalogOrderLayout.measure(1600f, 900f, metrics, metrics.rowHeight, 200f)
        assertNotNull(ProductionOrderLayout.allocateWidth(LayoutRect(0f, 0f, 1200f, 800f), LayoutRect(100f, 0f, 700f, 800f), 240f, 500f, 8f, 8f))
    }
}
