/*
 * Language: the locale chain, Auto detection from the game's own text, the CSV catalogue format and
 * the catalogue merge that keeps translations only when their placeholders match English.
 */
package calvavo.layout

import calvavo.localization.CsvCatalog
import calvavo.localization.I18n
import calvavo.localization.MessageCatalog
import calvavo.standin.StandInScreens
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale

class LocalizationTest {
    @Test
    fun `reload resolves the requested language and unknown keys render bracketed`() {
        // Hyphens in the requested tag become underscores in the stored locale.
        I18n.reload("zh-Hant-TW")
        assertEquals("zh_Hant_TW", I18n.locale)
        assertEquals("[no.such.key]", I18n.text("no.such.key"))
    }

    @Test
    fun `locale chain runs from English to the most specific tag`() {
        // Each step adds one subtag. A bare zh extends to zh_CN, Auto takes the language passed
        // second, and an invalid tag leaves English alone.
        assertEquals(listOf("en", "zh", "zh_Hant", "zh_Hant_TW"), I18n.localeChain("zh-Hant-TW"))
        assertEquals(listOf("en", "zh", "zh_CN"), I18n.localeChain("zh"))
        assertEquals(listOf("en", "ja"), I18n.localeChain("Auto", "ja"))
        assertEquals(listOf("en"), I18n.localeChain("not a tag!"))
    }

    @Test
    fun `auto language follows the script of the game text`() {
        // The arguments are game text, override and system locale. The three non-Latin samples
        // give ja, ko and a Chinese tag; for the Chinese sample, the override yields zh_TW when it
        // is zh_TW and zh_CN otherwise.
        assertEquals("ja", I18n.autoLanguage("\u3042\u308a\u304c\u3068\u3046", "en", "en-US"))
        assertEquals("ko", I18n.autoLanguage("\uC548\uB155", null, "en-US"))
        assertEquals("zh_TW", I18n.autoLanguage("\u4E2D\u6587", "zh_TW", "en-US"))
        assertEquals("zh_CN", I18n.autoLanguage("\u4E2D\u6587", "fr", "en-US"))
        // Latin game text accepts only an English override.
        assertEquals("en", I18n.autoLanguage("Disengage", "fr", "fr-FR"))
        assertEquals("en_GB", I18n.autoLanguage("Disengage", "en_GB", "fr-FR"))
        // Empty game text shows no script, so the system locale comes back unchanged, still
        // hyphenated.
        assertEquals("fr-FR", I18n.autoLanguage("", null, "fr-FR"))
    }

    @Test
    fun `in the game Auto reads the game's own text before the system locale`(@TempDir runDir: File) {
        val system = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            // With no commands, play still runs the game far enough for Auto to read its text, and
            // the locale ends as en although the system locale is French.
            StandInScreens.play(runDir)
        } finally {
            Locale.setDefault(system)
        }
        assertEquals("en", I18n.locale)
    }

    @Test
    fun `csv catalogue reads quoted fields and rejects malformed files`() {
        // The sample opens with a byte order mark and mixes CRLF and LF. The quoted field keeps
        // its comma and collapses doubled quotes, the blank line is skipped, and b with empty text
        // is left out.
        val parsed = CsvCatalog.parse("\uFEFFkey,text\r\na,\"x, \"\"y\"\"\"\n\nb,\nc,plain")
        assertEquals(mapOf("a" to "x, \"y\"", "c" to "plain"), parsed)
        // Rejected in turn: a header other than key,text, a duplicate key, an unclosed quote, and
        // a row with a third field.
        assertThrows<IllegalArgumentException> { CsvCatalog.parse("id,text\na,b") }
        assertThrows<IllegalArgumentException> { CsvCatalog.parse("key,text\na,b\na,c") }
        assertThrows<IllegalArgumentException> { CsvCatalog.parse("key,text\na,\"open") }
        assertThrows<IllegalArgumentException> { CsvCatalog.parse("key,text\na,b,c") }
    }

    @Test
    fun `translations whose placeholders differ from English are ignored`() {
        val english = mapOf("count" to "{n} items", "title" to "Title")
        // The translated count uses {m} where English has {n}, so it is dropped and English shows.
        // title keeps its translation, and extra, absent from English, renders bracketed like any
        // unknown key.
        val catalog = MessageCatalog.resolve(
            english,
            listOf(mapOf("count" to "{m} Stueck", "title" to "Titel", "extra" to "nur hier")),
        )
        assertEquals("3 items", catalog.text("count", "n" to 3))
        assertEquals("Titel", catalog.text("title"))
        assertEquals("[extra]", catalog.text("extra"))
    }
}
