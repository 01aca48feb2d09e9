/*
 * Tests of the reflection access every feature goes through (GameAccess), in the plain-function form
 * the callers use: overload choice, static calls on a Class receiver, superclass field search and
 * the unique-value rule.
 */
package calvavo.gameui

import calvavo.game.ui.GameAccess
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GameAccessTest {
    open class Base {
        @JvmField var width = 3f
    }

    class Widget : Base() {
        @JvmField val label = "x"
        @JvmField val first: Any = Any()
        @JvmField val second: Any = Any()

        fun pick(value: String) = "string:$value"
        fun pick(value: Any) = "object:$value"
        fun wide(value: CharSequence) = "chars"
        fun wide(value: Any) = "any"

        companion object {
            @JvmStatic fun make(id: Int) = "made-$id"
        }
    }

    @Test
    fun `invoke prefers the exact overload, calls statics on a class and refuses ambiguity`() {
        val widget = Widget()
        assertEquals("string:a", GameAccess.invoke(widget, "pick", "a"))
        assertEquals("object:1", GameAccess.invoke(widget, "pick", 1))
        assertEquals("made-7", GameAccess.invoke(Widget::class.java, "make", 7))
        // "a" fits both wide(CharSequence) and wide(Object) and neither is exact.
        assertThrows<IllegalArgumentException> { GameAccess.invoke(widget, "wide", "a") }
        assertThrows<IllegalArgumentException> { GameAccess.invoke(widget, "missing") }
    }

    @Test
    fun `superclass fields are found only when asked, and a unique value needs exactly one`() {
        val widget = Widget()
        assertEquals(emptyList<String>(), GameAccess.getFieldsMatching(widget, "width").map { it.name })
        val width = GameAccess.getFieldsMatching(widget, "width", searchSuperclass = true).single()
        width.set(widget, 9f)
        assertEquals(9f, widget.width)
        assertEquals(listOf("width"), GameAccess.getFieldsOfType(Base(), Float::class.javaPrimitiveType!!).map { it.name })
        assertEquals("x", GameAccess.uniqueFieldValue(widget, String::class.java))
        // first and second hold two distinct objects, so no single value answers.
        assertNull(GameAccess.uniqueFieldValue(widget, Any::class.java))
    }
}
