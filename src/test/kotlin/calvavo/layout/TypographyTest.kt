/*
 * Fonts and text fitting: code-point safe truncation with a suffix, the button font fallbacks
 * for fonts that cannot draw the text or the height, and each text role taking its own font in the game.
 */
package calvavo.layout

import calvavo.standin.StandInScreens
import calvavo.ui.style.Typography
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TypographyTest {
    /**
     * Counts code points, not chars, so a surrogate pair measures 8, the same as one letter.
     */
    private val eightPerChar: (String) -> Float = { it.codePointCount(0, it.length) * 8f }

    @Test
    fun `text is cut back to fit with the suffix, never splitting a surrogate pair`() {
        // At a budget of 30, He plus the suffix is 3*8 = 24; four characters would be 32. At 40
        // all five letters fit uncut.
        val cut = Typography.fitMeasuredText("Hello", 30f, "\u2026", eightPerChar)
        assertEquals("He\u2026", cut.text)
        assertEquals(24f, cut.width)
        assertTrue(cut.truncated)
        val whole = Typography.fitMeasuredText("Hello", 40f, "\u2026", eightPerChar)
        assertEquals("Hello", whole.text)
        assertFalse(whole.truncated)
        // At 16 only one character fits before the suffix, and the cut never falls between the two
        // halves of the pair.
        val emoji = Typography.fitMeasuredText("a\uD83D\uDE00b", 16f, "\u2026", eightPerChar)
        assertEquals("a\u2026", emoji.text)
        // A budget of 4 is below the 8-wide suffix alone, so nothing fits. A measure returning NaN
        // is refused.
        assertEquals("", Typography.fitMeasuredText("Hello", 4f, "\u2026", eightPerChar).text)
        assertThrows<IllegalArgumentException> { Typography.fitMeasuredText("Hello", 30f, "\u2026") { Float.NaN } }
    }

    @Test
    fun `button fonts fall back to the game default where they cannot draw`() {
        val orbitron = "graphics/fonts/orbitron20.fnt"
        // The first text differs from the second only in its last character, and that alone sends
        // Orbitron to the default. For the plain text, a height of 24 still falls back while 25
        // keeps Orbitron.
        assertEquals("default", Typography.buttonFontForText("Caf\u00e9", orbitron, "default"))
        assertEquals("default", Typography.buttonFontForText("Cafe", orbitron, "default", 24f))
        assertEquals(orbitron, Typography.buttonFontForText("Cafe", orbitron, "default", 25f))
        // The path is matched without regard to case. The aa variant gives ORBITRON_20 at height
        // 20 but DEFAULT at 18.
        assertEquals(Typography.NativeButtonFont.DEFAULT, Typography.nativeButtonFont("graphics/fonts/orbitron20aa.fnt", "default", 18f))
        assertEquals(Typography.NativeButtonFont.ORBITRON_20, Typography.nativeButtonFont("GRAPHICS/FONTS/ORBITRON20AA.FNT", "default", 20f))
    }

    @Test
    fun `a heading takes its role's font, taller than the text under it`(@TempDir runDir: File) {
        val screen = StandInScreens.play(runDir, "new-game", "tab refit", "frames 3", "slot WS0003", "frames 3", "screen").single()
        // Reads a label's height from the screen dump, where it appears as x<height>] followed by
        // the quoted text.
        val height = { text: String -> Regex("x(\\d+)] \"" + Regex.escape(text) + "\"").find(screen)!!.groupValues[1].toInt() }
        assertTrue(height("Weapon filters") > height("Range 0 to Unlimited"), screen)
    }
}
