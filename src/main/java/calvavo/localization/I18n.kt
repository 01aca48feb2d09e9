/*
 * Holds the active message catalog and resolved locale, both replaced by reload. reload chooses a
 * language, detecting it from the game's own dialog text when set to Auto. localeChain then
 * expands that language into tags running from English to the most specific, and each tag's CSV is
 * read from packaged resources and the game's settings loader. text serves whatever the latest
 * reload built, and before any reload that catalog comes from an empty map.
 */
package calvavo.localization

import com.fs.starfarer.api.Global
import java.util.Locale
import calvavo.diagnostics.RFDebugLog

object I18n {
    private var catalog = MessageCatalog(emptyMap())

    var locale = "en"
        private set

    fun text(key: String, vararg arguments: Pair<String, Any?>) = catalog.text(key, *arguments)

    fun localeChain(requested: String, systemLanguage: String = Locale.getDefault().toLanguageTag()): List<String> {
        val value = if (requested.equals("Auto", true)) systemLanguage else requested
        // Any value not shaped like a language tag yields English alone.
        if (!Regex("[A-Za-z]{2,8}([_-][A-Za-z0-9]{2,8})*").matches(value)) return listOf("en")
        // For example, zh-Hant-TW becomes zh, Hant, TW, giving the chain en, zh, zh_Hant,
        // zh_Hant_TW, and zh alone, or zh with Hans, CN or SG, also adds zh_CN.
        val parts = value.replace('-', '_').split('_').mapIndexed { index, part ->
            when {
                index == 0 -> part.lowercase()
                part.length == 4 -> part.lowercase().replaceFirstChar(Char::uppercaseChar)
                else -> part.uppercase()
            }
        }
        val base = parts.first()
        return buildList {
            add("en"); if (base != "en") add(base)
            if (base == "zh" && (parts.size == 1 || parts.any { it == "Hans" || it == "CN" || it == "SG" })) add("zh_CN")
            for (size in 2..parts.size) add(parts.take(size).joinToString("_"))
        }.distinct()
    }

    private fun read(code: String): Map<String, String> {
        val path = "data/i18n/$code.csv"
        // A source that fails to load or parse counts as empty.
        val packaged = runCatching { packagedText(I18n::class.java, "/$path")?.let(CsvCatalog::parse) }
            .getOrNull() ?: emptyMap()
        val external = runCatching { CsvCatalog.parse(Global.getSettings().loadText(path, "calvavo")) }
            .getOrNull() ?: emptyMap()
        // An external entry that overrides a packaged key is kept only if its parameters match,
        // and keys that are absent from the packaged file pass through.
        val safeExternal = external.filter { (key, value) ->
            packaged[key]?.let { MessageCatalog.parameters(it) == MessageCatalog.parameters(value) } ?: true
        }
        return packaged + safeExternal
    }

    fun autoLanguage(sample: String, configured: String?, system: String): String = when {
        // the script of the game's own text takes precedence over the configured locale
        sample.any { it.code in 0x3040..0x30ff } -> "ja"
        sample.any { it.code in 0xAC00..0xD7AF } -> "ko"
        sample.any { it.code in 0x3400..0x9fff } ->
            configured?.takeIf { it.replace('-', '_').startsWith("zh", true) } ?: "zh_CN"
        // Non-CJK game text accepts only an English override, so any other configured locale gives
        // en.
        sample.isNotBlank() -> configured?.takeIf { it.replace('-', '_').substringBefore('_').equals("en", true) } ?: "en"
        else -> configured?.takeIf(String::isNotBlank) ?: system
    }

    private fun gameLanguage(): String {
        val settings = Global.getSettings()
        val sample = listOf("initialDisengage", "initialNeutral")
            .mapNotNull { runCatching { settings.getString("fleetInteractionDialog", it) }.getOrNull() }
            .joinToString(" ")
        val configured = runCatching { settings.getString("localeOverride") }.getOrNull()
        return autoLanguage(sample, configured, Locale.getDefault().toLanguageTag())
    }

    fun reload(language: String) {
        // If detection throws, the system locale tag is used instead.
        val detected = if (language.equals("Auto", true)) runCatching { gameLanguage() }.getOrElse { Locale.getDefault().toLanguageTag() } else language
        val chain = localeChain(detected)
        val english = read("en")
        // Non-English catalogs are passed in chain order, from least to most specific.
        catalog = MessageCatalog.resolve(english, chain.filter { it != "en" }.map(::read))
        locale = chain.last()
        runCatching {
            RFDebugLog.info("I18n requested=$language detected=$detected resolved=$locale englishKeys=${english.size} fallback=${chain.joinToString(",")}")
        }
    }
}
