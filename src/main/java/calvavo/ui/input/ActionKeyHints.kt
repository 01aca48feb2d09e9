/*
 * Builds the shortcut text for an action. It looks up the action's single catalog declaration,
 * keeps only the bindings whose key is enabled, and writes each binding as modifier names followed
 * by the key name. The tooltip helper adds a localized hint line only when at least one binding
 * remains.
 */
package calvavo.ui.input

import org.lwjgl.input.Keyboard
import calvavo.localization.I18n

/** Derives user-facing shortcut text from the action catalog. */
object ActionKeyHints {
    /** Returns all enabled bindings for an action, formatted for tooltips. */
    fun keys(id: InputActionId): String = InputActions.catalog.declarations().single { it.id == id }.bindings
        .filter { InputActions.keyEnabled(it.code) }
        .joinToString(" / ") { binding ->
            val parts = mutableListOf<String>()
            // Modifier bits: 1 = Ctrl, 2 = Alt, 4 = Shift
            if (binding.required and 1 != 0) parts += "Ctrl"
            if (binding.required and 2 != 0) parts += "Alt"
            if (binding.required and 4 != 0) parts += "Shift"
            // Uses the numeric key code when LWJGL has no name for the key. For example, a
            // required value of 5 gives "Ctrl+Shift+" followed by the key.
            parts += Keyboard.getKeyName(binding.code) ?: binding.code.toString()
            parts.joinToString("+")
        }

    /** Appends the action's shortcut hint, if any, to the tooltip text. */
    fun tooltip(text: String, id: InputActionId): String {
        val keys = keys(id)
        val hint = if (keys.isEmpty()) "" else I18n.text("input.actionShortcut", "keys" to keys)
        // Drops empty parts, so text with no hint gets no trailing newline.
        return listOf(text, hint).filter(String::isNotEmpty).joinToString("\n")
    }
}
