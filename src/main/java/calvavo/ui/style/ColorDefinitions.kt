/*
 * Loads a properties file of UI color settings, checks every palette and ratio key once, and then
 * hands parsed colors, flags and ratios to the UI. load() merges two copies of the file and
 * validates them all. Only then does it swap in the new Properties and palette id set, so a failed
 * check throws and leaves the previous state untouched. The getters map unknown palette ids to
 * VANILLA and parse color expressions again on every call, so game.* colors are read from the game
 * each time. Before load() succeeds, values is empty and every getter throws.
 */
package calvavo.ui.style

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Locale
import java.util.Properties

internal object ColorDefinitions {
    private const val PATH = "data/config/calvavo_colors.properties"
    /**
     * Keys each palette must define as palette.<ID>.<token>; load() runs validColor on every pair
     * of palette id and token.
     */
    private val colorTokens = setOf(
        "accent",
        "surface",
        "searchSurface",
        "detailSurface",
        "weaponBallistic",
        "weaponEnergy",
        "weaponMissile",
        "availabilityOwned",
        "availabilityLegal",
        "availabilityIllegal",
        "favorite",
        "rangeFill",
        "blacklist",
        "similarity",
        "extraMechanism",
        "markOutline",
        "nativeItemNeutralizer",
        "nativeItemSurface",
        "mountedItemSurface"
    )
    /**
     * Palette-independent keys that load() requires to be finite and within 0..1; ratio() applies
     * the same range when reading.
     */
    private val ratioTokens = setOf(
        "report.surfaceLift", "report.contentLift", "report.noteWhite", "report.labelWhite",
        "report.alternateWhite", "surface.panelTint", "control.background", "control.bright",
        "recipe.control.disabled", "recipe.control.idle", "recipe.control.hovered",
        "recipe.control.selected", "recipe.control.selectedHovered", "control.partialTint",
        "control.borderHoverWhite", "control.nativeBorderTint", "search.borderIdleWhite",
        "search.borderFocusedWhite", "range.trackTint", "nativeItem.borderIdleWhite",
        "nativeItem.borderHoveredWhite", "nativeItem.disabledTint", "recipe.nativeItem.enabled",
        "recipe.nativeItem.hovered", "recipe.nativeItem.disabled", "recipe.nativeItem.unknown"
    )
    /**
     * Replaced as a whole only at the end of a successful load() and never changed in place.
     */
    private var values: Properties = Properties()
    /**
     * Starts with VANILLA alone, so resolvePalette always has a fallback before load().
     */
    private var paletteIds: Set<String> = setOf("VANILLA")

    fun load() {
        val loaded = Properties()
        // Classpath copy first, then the mod's file from the game settings overrides it if available
        ColorDefinitions::class.java
            .getResourceAsStream("/$PATH")
            ?.let { InputStreamReader(it, Charsets.UTF_8) }
            ?.use { loaded.load(it) }
        // runCatching drops any failure here, so without a readable settings copy the classpath
        // values stand; loading into the same Properties overrides only the keys this copy
        // defines.
        runCatching {
            StringReader(Global.getSettings().loadText(PATH, "calvavo")).use { loaded.load(it) }
        }
        // Ids are trimmed, upper-cased and filtered, e.g. "vanilla, dark mode, X2" gives {VANILLA,
        // X2} because the space in DARK MODE fails the pattern; a missing key gives an empty set
        // and the next check fails.
        val ids = loaded.getProperty("palette.ids").orEmpty().split(',')
            .map { it.trim().uppercase(Locale.ROOT) }
            .filter { it.matches(Regex("[A-Z][A-Z0-9_]*")) }
            .toSet()
        require("VANILLA" in ids) { "Color palettes must include VANILLA" }
        // Only literal hex is accepted here, not game.* names or mix(), because the vanilla
        // getters treat a failed parse as a broken invariant.
        for (name in listOf("vanilla.buttonBackground", "vanilla.buttonBright")) {
            val value = loaded.getProperty(name)
            require(value?.matches(Regex("#[0-9a-fA-F]{6}")) == true) { "Invalid fixed color $name" }
        }
        for (id in ids) {
            // toBooleanStrictOrNull accepts only the exact strings "true" and "false".
            require(loaded.getProperty("palette.$id.themeNativeItems")?.toBooleanStrictOrNull() != null)
            for (token in colorTokens) {
                require(validColor(loaded.getProperty("palette.$id.$token"))) { "Invalid palette.$id.$token" }
            }
            // Same 0..0.4 range that paletteRatio enforces on read; a non-numeric value becomes
            // null and fails.
            val tint = loaded.getProperty("palette.$id.mountedItemTintAlpha")?.toFloatOrNull()
            require(tint?.isFinite() == true && tint in 0f..0.4f) {
                "Invalid palette.$id.mountedItemTintAlpha"
            }
        }
        for (token in ratioTokens) {
            val value = loaded.getProperty(token)?.toFloatOrNull()
            require(value?.isFinite() == true && value in 0f..1f) {
                "Invalid color ratio $token"
            }
        }
        // Strictly increasing: 0.1, 0.2, 0.3, 0.3, 0.5 is rejected. The ratio loop above already
        // proved these keys parse, so toFloat cannot fail on them here.
        require(loadOrdered(loaded, "recipe.control.disabled", "recipe.control.idle", "recipe.control.hovered", "recipe.control.selected", "recipe.control.selectedHovered")) {
            "Control recipe emphasis must increase from disabled through selected-hovered"
        }
        require(loaded.getProperty("recipe.nativeItem.hovered").toFloat() > loaded.getProperty("recipe.nativeItem.enabled").toFloat()) {
            "Native item hover emphasis must exceed enabled emphasis"
        }
        // Reached only after every require passed.
        values = loaded
        paletteIds = ids
    }

    /**
     * Case-insensitive match against loaded ids; null or unknown input, e.g. "missing", becomes
     * VANILLA.
     */
    fun resolvePalette(requested: String?): String =
        requested?.uppercase(Locale.ROOT)?.takeIf { it in paletteIds } ?: "VANILLA"

    fun vanillaButtonBackground(): Color =
        requireNotNull(parseColor(values.getProperty("vanilla.buttonBackground")))

    fun vanillaButtonBright(): Color =
        requireNotNull(parseColor(values.getProperty("vanilla.buttonBright")))

    /**
     * The stored expression is parsed on every call, so game.* entries follow the game's current
     * colors.
     */
    fun paletteColor(id: String, token: String): Color =
        parseColor(values.getProperty("palette.${resolvePalette(id)}.$token"))
            ?: error("Invalid palette token $id.$token")

    fun paletteBoolean(id: String, token: String): Boolean =
        values.getProperty("palette.${resolvePalette(id)}.$token")?.toBooleanStrictOrNull()
            ?: error("Invalid palette flag $id.$token")

    /**
     * Applies the 0..0.4 range to any token read this way, not only mountedItemTintAlpha.
     */
    fun paletteRatio(id: String, token: String): Float =
        values.getProperty("palette.${resolvePalette(id)}.$token")?.toFloatOrNull()
            ?.takeIf { it.isFinite() && it in 0f..0.4f }
            ?: error("Invalid palette ratio $id.$token")

    fun ratio(key: String): Float =
        values.getProperty(key)?.toFloatOrNull()?.takeIf { it.isFinite() && it in 0f..1f }
            ?: error("Invalid color ratio $key")

    private fun parseColor(raw: String?): Color? {
        val value = raw?.trim() ?: return null
        // Arguments are split on every comma, so an operand that itself contains commas yields
        // more than three parts and returns null; operands may be hex or game.* names.
        if (value.startsWith("mix(") && value.endsWith(")")) {
            val parts = value.substring(4, value.length - 1).split(',').map { it.trim() }
            if (parts.size != 3) return null
            val from = parseColor(parts[0]) ?: return null
            val to = parseColor(parts[1]) ?: return null
            // E.g. mix(#000000, game.white, 0.25) passes black, white and 0.25 to
            // ControlVisualStyle.mix; t outside 0..1 returns null.
            val t = parts[2].toFloatOrNull()?.takeIf { it.isFinite() && it in 0f..1f } ?: return null
            return ControlVisualStyle.mix(from, to, t)
        }
        // Names match case-insensitively; each game lookup sits in runCatching, so a failing call
        // falls through to the next fallback or to null.
        return when (value.lowercase(Locale.ROOT)) {
            "game.base" -> runCatching { Global.getSettings().basePlayerColor }.getOrNull()
            "game.dark" -> runCatching { Misc.getDarkPlayerColor() }.getOrNull()
                ?: runCatching {
                    ControlVisualStyle.mix(Color.BLACK, Global.getSettings().basePlayerColor, 0.45f)
                }.getOrNull()
            "game.bright" -> runCatching { Misc.getBrightPlayerColor() }.getOrNull()
                ?: runCatching {
                    ControlVisualStyle.mix(Global.getSettings().basePlayerColor, Color.WHITE, 0.35f)
                }.getOrNull()
            "game.mountballistic" -> runCatching { Misc.getBallisticMountColor() }.getOrNull()
                ?: runCatching { Global.getSettings().basePlayerColor }.getOrNull()
            "game.mountenergy" -> runCatching { Misc.getEnergyMountColor() }.getOrNull()
                ?: runCatching { Global.getSettings().basePlayerColor }.getOrNull()
            "game.mountmissile" -> runCatching { Misc.getMissileMountColor() }.getOrNull()
                ?: runCatching { Global.getSettings().basePlayerColor }.getOrNull()
            "game.highlight" -> runCatching { Misc.getHighlightColor() }.getOrNull()
                ?: parseColor("game.bright")
            "game.positive" -> runCatching { Misc.getPositiveHighlightColor() }.getOrNull()
                ?: Color(88, 198, 132)
            "game.negative" -> runCatching { Misc.getNegativeHighlightColor() }.getOrNull()
                ?: Color(215, 92, 80)
            "game.gray" -> runCatching { Misc.getGrayColor() }.getOrNull() ?: Color.GRAY
            "game.black" -> Color.BLACK
            "game.white" -> Color.WHITE
            else -> Regex("#[0-9a-fA-F]{6}").matches(value).let {
                // Six hex digits become a 24-bit RGB value with opaque alpha, e.g. #FF8000 gives
                // red 255, green 128, blue 0.
                if (it) Color(Integer.parseInt(value.substring(1), 16))
                else null
            }
        }
    }

    /**
     * Follows parseColor's grammar but makes no game calls, so load() can validate even when game
     * colors cannot be read.
     */
    private fun validColor(raw: String?): Boolean {
        val value = raw?.trim() ?: return false
        if (value.startsWith("mix(") && value.endsWith(")")) {
            val parts = value.substring(4, value.length - 1).split(',').map { it.trim() }
            return parts.size == 3 && validColor(parts[0]) && validColor(parts[1]) &&
                parts[2].toFloatOrNull()?.let { it.isFinite() && it in 0f..1f } == true
        }
        return value.lowercase(Locale.ROOT) in setOf(
            "game.base", "game.dark", "game.bright",
            "game.mountballistic", "game.mountenergy", "game.mountmissile",
            "game.highlight", "game.positive", "game.negative",
            "game.gray", "game.black", "game.white"
        ) || value.matches(Regex("#[0-9a-fA-F]{6}"))
    }

    /**
     * zipWithNext pairs adjacent values, and every pair must rise strictly.
     */
    private fun loadOrdered(loaded: Properties, vararg keys: String): Boolean =
        keys.map { loaded.getProperty(it).toFloat() }
            .zipWithNext()
            .all { (left, right) -> left < right }
}
