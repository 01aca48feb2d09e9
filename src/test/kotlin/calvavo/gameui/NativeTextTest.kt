/*
 * Tests the public NativeText facade on the game's own label class: single-line text is cut back
 * with the suffix to the width budget using the label's font, and multi-line text or a negative
 * budget is refused.
 */
package calvavo.gameui

import calvavo.api.ui.NativeText
import com.fs.starfarer.ui.d
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NativeTextTest {
    @Test
    fun `fit cuts text back to the budget with the suffix and refuses other input`() {
        val label = d("", "graphics/fonts/victor10.fnt", null)
        val fit = NativeText.fit(label, "A weapon name much too long", 60f)!!
        assertTrue(fit.truncated)
        assertTrue(fit.text.endsWith("...") && fit.width <= 60f)
        assertEquals(label.computeTextWidth(fit.text), fit.width)
        assertEquals("graphics/fonts/victor10.fnt", NativeText.fontResource(label))
        assertThrows(IllegalArgumentException::class.java) { NativeText.fit(label, "two\nlines", 60f) }
        assertThrows(IllegalArgumentException::class.java) { NativeText.fit(label, "text", -1f) }
    }
}
