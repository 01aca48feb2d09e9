/*
 * Resolves a font resource path for each UI role from a properties table, and measures and
 * truncates text to fit a width. load() must run first. It reads the bundled properties and then
 * the copy loaded through settings, picks the game's default font, and fills the role map that
 * font(), the button helpers and the native button mapping all read. Fitting flows from
 * fitWithFont through fitMeasured to fitMeasuredText, which trims code points until the text plus
 * a suffix fits. When a native label cannot be created or measured, widths fall back to 8 per
 * character.
 */
package calvavo.ui.style

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.api.ui.UiButtonAppearance
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiTextHighlightMatch
import java.util.Properties
import kotlin.math.max

/**
 * Loads the mod-local Typography table and owns the shared truncation helpers.
 */
object Typography {
    /**
     * Pairs width and height functions for one font; textMetrics builds it and Metrics caches it
     * per path.
     */
    class TextMetrics(
        val width: (String) -> Float,
        val height: (String) -> Float,
    )

    /**
     * These keys also decide which roles load() fills, so any other role name always resolves to
     * defaultFont.
     */
    private val defaults = mapOf(
        "heading" to 14, "button" to 14, "filter" to 14, "body" to 14,
        "search" to 14, "tree" to 14, "tooltip" to 14,
        "tooltipTitle" to 20, "reportHeading" to 20, "reportHero" to 24,
    )
    /**
     * Used when settings yields no non-blank defaultFont string, including when the settings call
     * throws.
     */
    private const val HEADLESS_FALLBACK = "graphics/fonts/victor14.fnt"
    private var defaultFont = "graphics/fonts/victor14.fnt"
    /**
     * Stays empty until load() runs, so font() returns defaultFont for every role before then.
     */
    private var fonts: Map<String, String> = emptyMap()

    /**
     * The size is clamped to 8..48 before substitution; for example "victor{size}.fnt" with size
     * 60 becomes "victor48.fnt".
     */
    fun resource(template: String, size: Int): String = template.replace("{size}", size.coerceIn(8, 48).toString())

    fun font(role: String): String = fonts[role] ?: defaultFont

    fun apply(tip: TooltipMakerAPI, role: String = "body") {
        tip.setParaFont(font(role))
    }

    /**
     * Orbitron 20 falls back to the game default when the height is under 25, or when the text has
     * any character at or above 0x80 or any control character. The antialiased variant falls back
     * only below height 20. The default infinite height leaves only the text check, so "Café"
     * under orbitron20.fnt yields gameDefault.
     */
    fun buttonFontForText(
        text: String,
        configured: String,
        gameDefault: String,
        height: Float = Float.POSITIVE_INFINITY,
    ): String = when {
        configured.equals(ORBITRON_20, ignoreCase = true) && height < 25f -> gameDefault
        configured.equals(ORBITRON_20, ignoreCase = true) &&
            text.any { it.code >= 0x80 || it.code in 0..31 || it.code == 127 } -> gameDefault
        configured.equals(ORBITRON_20_AA, ignoreCase = true) && height < 20f -> gameDefault
        else -> configured
    }

    fun buttonFont(text: String, height: Float = Float.POSITIVE_INFINITY): String =
        buttonFontForText(text, font("button"), defaultFont, height)
    fun filterFont(text: String, height: Float = Float.POSITIVE_INFINITY): String =
        buttonFontForText(text, font("filter"), defaultFont, height)

    /**
     * Because && binds tighter than ||, a LUNA button with an icon qualifies on its own when there
     * is no sector. Without an icon it needs no explicit font, no highlights and NATIVE matching.
     */
    internal fun nativeActionTitle(node: UiNode.Button): Boolean =
        node.appearance == UiButtonAppearance.ACTION || node.appearance == UiButtonAppearance.TAB ||
            (node.appearance == UiButtonAppearance.LUNA && Global.getSector() == null &&
                (node.icon != null || node.textStyle.fontPath == null &&
                    node.textStyle.highlights.isEmpty() &&
                    node.textStyle.highlightMatch == UiTextHighlightMatch.NATIVE))

    /**
     * An explicit fontPath always wins; native titles and any unlisted appearance use the native
     * button measurement font.
     */
    internal fun buttonTitleFont(node: UiNode.Button, height: Float): String = node.textStyle.fontPath ?: when {
        nativeActionTitle(node) -> nativeButtonMeasurementFont(height)
        node.appearance == UiButtonAppearance.LUNA -> font("button")
        node.appearance == UiButtonAppearance.FILTER -> filterFont(node.label, height)
        else -> nativeButtonMeasurementFont(height)
    }

    /**
     * One value per setButtonFont call made in applyNativeButton.
     */
    enum class NativeButtonFont {
        DEFAULT,
        VICTOR_10,
        VICTOR_14,
        ORBITRON_20,
        ORBITRON_20_BOLD,
        ORBITRON_24,
        ORBITRON_24_BOLD,
    }

    /**
     * Matching ignores case; the game default and unknown paths give DEFAULT. Both Orbitron 20
     * files need a height of at least 20, so orbitron20aa.fnt at height 18 gives DEFAULT.
     */
    fun nativeButtonFont(
        path: String,
        gameDefault: String,
        height: Float = Float.POSITIVE_INFINITY,
    ): NativeButtonFont {
        if (path.equals(gameDefault, ignoreCase = true)) return NativeButtonFont.DEFAULT
        return when (path.lowercase()) {
            "graphics/fonts/orbitron20aabold.fnt" -> NativeButtonFont.ORBITRON_20_BOLD
            "graphics/fonts/victor10.fnt" -> NativeButtonFont.VICTOR_10
            "graphics/fonts/victor14.fnt" -> NativeButtonFont.VICTOR_14
            "graphics/fonts/orbitron24aa.fnt" -> NativeButtonFont.ORBITRON_24
            "graphics/fonts/orbitron24aabold.fnt" -> NativeButtonFont.ORBITRON_24_BOLD
            "graphics/fonts/orbitron20aa.fnt" ->
                if (height >= 20f) NativeButtonFont.ORBITRON_20
                else NativeButtonFont.DEFAULT
            "graphics/fonts/orbitron20.fnt" ->
                if (height >= 20f) NativeButtonFont.ORBITRON_20
                else NativeButtonFont.DEFAULT
            "graphics/fonts/orbitron20bold.fnt" -> NativeButtonFont.ORBITRON_20_BOLD
            else -> NativeButtonFont.DEFAULT
        }
    }

    /**
     * DEFAULT maps to the condensed native default rather than gameDefault, and ORBITRON_20 always
     * maps to the antialiased file.
     */
    fun nativeButtonResource(
        path: String,
        gameDefault: String,
        height: Float = Float.POSITIVE_INFINITY,
    ): String = when (nativeButtonFont(path, gameDefault, height)) {
        NativeButtonFont.DEFAULT -> NATIVE_BUTTON_DEFAULT
        NativeButtonFont.VICTOR_10 -> "graphics/fonts/victor10.fnt"
        NativeButtonFont.VICTOR_14 -> "graphics/fonts/victor14.fnt"
        NativeButtonFont.ORBITRON_20 -> ORBITRON_20_AA
        NativeButtonFont.ORBITRON_20_BOLD -> "graphics/fonts/orbitron20aabold.fnt"
        NativeButtonFont.ORBITRON_24 -> "graphics/fonts/orbitron24aa.fnt"
        NativeButtonFont.ORBITRON_24_BOLD -> "graphics/fonts/orbitron24aabold.fnt"
    }

    /**
     * Uses the same mapping as nativeButtonMeasurementFont, so the measured font and the applied
     * button font agree for a given height.
     */
    fun applyNativeButton(tip: TooltipMakerAPI, height: Float) {
        when (nativeButtonFont(font("button"), defaultFont, height)) {
            NativeButtonFont.DEFAULT -> tip.setButtonFontDefault()
            NativeButtonFont.VICTOR_10 -> tip.setButtonFontVictor10()
            NativeButtonFont.VICTOR_14 -> tip.setButtonFontVictor14()
            NativeButtonFont.ORBITRON_20 -> tip.setButtonFontOrbitron20()
            NativeButtonFont.ORBITRON_20_BOLD -> tip.setButtonFontOrbitron20Bold()
            NativeButtonFont.ORBITRON_24 -> tip.setButtonFontOrbitron24()
            NativeButtonFont.ORBITRON_24_BOLD -> tip.setButtonFontOrbitron24Bold()
        }
    }

    fun nativeButtonMeasurementFont(height: Float): String =
        nativeButtonResource(font("button"), defaultFont, height)

    fun fitNativeButton(text: String, maxWidth: Float, height: Float): String =
        fitWithFont(text, maxWidth, nativeButtonMeasurementFont(height))

    // When the suffixed fit leaves nothing, refit without a suffix.
    internal fun fitNativeButtonFallback(text: String, maxWidth: Float, height: Float): String =
        fitNativeButton(text, maxWidth, height).ifEmpty {
            // The retry builds a second native measurer for the same font and uses an empty
            // suffix.
            fitMeasured(text, maxWidth, "") { nativeMeasurer(nativeButtonMeasurementFont(height)) }
        }

    /**
     * No height is passed, so only the text-based Orbitron fallback can apply here.
     */
    private fun measurementFont(text: String, role: String): String =
        if (role == "button") buttonFont(text) else if (role == "filter") filterFont(text) else font(role)

    /**
     * Each call builds a new 1x1 panel holding one empty paragraph in the given font; the returned
     * closure measures through that label. Callers cache it or wrap creation in runCatching.
     */
    private fun nativeMeasurer(path: String): (String) -> Float {
        val panel = Global.getSettings().createCustom(1f, 1f, null)
        val tip = panel.createUIElement(1f, 1f, false)
        tip.setParaFont(path)
        val label = tip.addPara("", 0f)
        return { label.computeTextWidth(it) }
    }

    /**
     * The panel is as wide as the screen, at least 1, and both functions read the same label.
     */
    internal fun textMetrics(path: String): TextMetrics {
        val width = max(1f, Global.getSettings().screenWidth)
        val panel = Global.getSettings().createCustom(width, 1f, null)
        val tip = panel.createUIElement(width, 1f, false)
        tip.setParaFont(path)
        val label = tip.addPara("", 0f)
        return TextMetrics(label::computeTextWidth, label::computeTextHeight)
    }

    // Fits text with an already chosen measurement font.
    internal fun fitFont(text: String, maxWidth: Float, path: String): String =
        fitWithFont(text, maxWidth, path)

    /**
     * Builds one measurer per distinct resolved path, in first-seen order. If creating a measurer
     * fails, an 8-per-character estimate is cached for that path. A failed single measurement also
     * yields the estimate, so "abc" gives 24.
     */
    internal fun measuredWidths(
        texts: List<String>,
        fontFor: (String) -> String,
        create: (String) -> (String) -> Float,
    ): List<Float> {
        // Reuse one native label for each resolved path.
        val measurers = linkedMapOf<String, (String) -> Float>()
        return texts.map { text ->
            val path = fontFor(text)
            val measure = measurers.getOrPut(path) { runCatching { create(path) }.getOrElse { { it.length * 8f } } }
            runCatching { measure(text) }.getOrElse { text.length * 8f }
        }
    }

    /**
     * Widths come back in input order, one per text.
     */
    fun measureAll(texts: List<String>, role: String = "body"): List<Float> =
        measuredWidths(texts, { measurementFont(it, role) }, ::nativeMeasurer)

    fun measureCheckboxButtons(texts: List<String>, height: Float): List<Float> =
        measuredWidths(texts, { filterFont(it, height) }, ::nativeMeasurer)

    fun measure(text: String, role: String = "body"): Float = measureAll(listOf(text), role).single()

    /**
     * Chooses the font the same way as measurementFont, without a height.
     */
    fun fit(text: String, maxWidth: Float, role: String = "body"): String =
        fitWithFont(text, maxWidth, if (role == "button") buttonFont(text) else if (role == "filter") filterFont(text) else font(role))

    fun fitCheckboxButton(text: String, maxWidth: Float, height: Float): String =
        fitWithFont(text, maxWidth, filterFont(text, height))

    /**
     * Three ASCII dots for Orbitron 20 and the condensed native default; U+2026 for every other
     * path.
     */
    internal fun truncationSuffix(path: String): String =
        if (path.equals(ORBITRON_20, ignoreCase = true) ||
            path.equals(NATIVE_BUTTON_DEFAULT, ignoreCase = true)
        ) "..." else "\u2026"

    private fun fitWithFont(text: String, maxWidth: Float, path: String): String {
        val suffix = truncationSuffix(path)
        return fitMeasured(text, maxWidth, suffix) { nativeMeasurer(path) }
    }

    /**
     * A maxWidth of zero or below returns the text unchanged, so fitMeasuredText's zero branch is
     * not reached from here. Per-string measurement failures become estimates through
     * measureWidth.
     */
    internal fun fitMeasured(
        text: String,
        maxWidth: Float,
        suffix: String,
        create: () -> (String) -> Float,
    ): String {
        if (maxWidth <= 0f) return text
        val measure = runCatching(create).getOrElse { { it.length * 8f } }
        return fitMeasuredText(text, maxWidth, suffix) {
            measureWidth(measure, it)
        }.text
    }

    internal class FittedText(
        val text: String,
        val width: Float,
        val truncated: Boolean,
    )

    /**
     * Steps the end back one code point at a time, so surrogate pairs are never split. At 8 per
     * character with suffix "…", fitting "Hello" into 30 tries 40, 48, 40 and 32, then accepts
     * "He…" at 24 and marks it truncated.
     */
    internal fun fitMeasuredText(
        text: String,
        maxWidth: Float,
        suffix: String,
        measure: (String) -> Float,
    ): FittedText {
        if (text.isEmpty()) return FittedText("", 0f, false)
        /**
         * A negative maxWidth gets past this check; no width fits it, so the result is empty and
         * truncated.
         */
        if (maxWidth == 0f) return FittedText("", 0f, true)
        val fullWidth = measuredTextWidth(measure, text)
        if (fullWidth <= maxWidth) return FittedText(text, fullWidth, false)
        var end = text.length
        /**
         * A linear scan that can take up to length+1 measurements; the suffix is never tried
         * alone.
         */
        while (end > 0) {
            if (measuredTextWidth(measure, text.substring(0, end) + suffix) <= maxWidth) break
            end = text.offsetByCodePoints(end, -1)
        }
        if (end == 0) return FittedText("", 0f, true)
        val fitted = text.substring(0, end) + suffix
        return FittedText(fitted, measuredTextWidth(measure, fitted), true)
    }

    /** Caches text metrics per font path. */
    class Metrics(
        private val create: (String) -> TextMetrics = ::textMetrics,
    ) {
        /**
         * Entries are never evicted; one per path for the life of this instance.
         */
        private val metrics = linkedMapOf<String, TextMetrics>()

        operator fun get(path: String): TextMetrics = metrics.getOrPut(path) { create(path) }

        /**
         * Reuses the cached width function, so repeated fits in one font share a single label.
         */
        fun fit(text: String, maxWidth: Float, role: String): String {
            val path = measurementFont(text, role)
            return fitMeasured(
                text,
                maxWidth,
                truncationSuffix(path),
            ) { get(path).width }
        }
    }

    fun load() {
        val path = "data/config/calvavo_typography.properties"
        val properties = Properties()
        // The bundled resource is optional; a missing stream or a read error leaves the properties
        // empty.
        runCatching {
            // The bundled resource is read first; values loaded through the
            // settings API afterwards override it.
            Typography::class.java.getResourceAsStream("/$path")?.reader()?.use(properties::load)
        }
        // A failed settings load is ignored, and the bundled values stay.
        runCatching { Global.getSettings().loadText(path, "calvavo").reader().use(properties::load) }
        defaultFont = runCatching { Global.getSettings().getString("defaultFont") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: HEADLESS_FALLBACK
        // The size comes from "<role>.size" when it parses as an integer, otherwise the default. A
        // blank or missing "<role>.font" selects defaultFont. A candidate outside graphics/fonts/,
        // not ending in .fnt, containing "..", or failing loadFont also falls back to defaultFont.
        fonts = defaults.mapValues { (role, defaultSize) ->
            val size = properties.getProperty("$role.size")?.toIntOrNull() ?: defaultSize
            val template = properties.getProperty("$role.font")?.trim()
            val candidate = if (template.isNullOrBlank()) defaultFont else resource(template, size)
            val valid = candidate.startsWith("graphics/fonts/") && candidate.endsWith(".fnt") && ".." !in candidate &&
                runCatching { Global.getSettings().loadFont(candidate); true }.getOrDefault(false)
            if (valid) candidate else defaultFont
        }
    }

    /**
     * Never throws; a failed measurement becomes 8 per character.
     */
    private fun measureWidth(measure: (String) -> Float, value: String): Float =
        runCatching { measure(value) }.getOrElse { value.length * 8f }

    /**
     * Throws IllegalArgumentException for NaN, infinite or negative widths, which ends the whole
     * fit.
     */
    private fun measuredTextWidth(measure: (String) -> Float, value: String): Float {
        val width = measure(value)
        require(width.isFinite() && width >= 0f) { "invalid_text_width" }
        return width
    }

    private const val ORBITRON_20_AA = "graphics/fonts/orbitron20aa.fnt"
    /**
     * The measurement path for DEFAULT native buttons; it gets the ASCII dots suffix.
     */
    private const val NATIVE_BUTTON_DEFAULT = "graphics/fonts/orbitron12condensed.fnt"
    private const val ORBITRON_20 = "graphics/fonts/orbitron20.fnt"
}
