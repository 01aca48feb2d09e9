/*
 * Defines the fixed catalog of logical UI actions, each with a scope and default key bindings, and
 * the helpers that map raw key and mouse events onto those actions. The catalog is built once when
 * the object initializes, and a uniqueness check on wire ids runs right after. Every lookup goes
 * through resolve, which drops disabled function keys before asking the catalog. The catalog is
 * searched within a single scope and filtered by action category. The group, command and close
 * helpers are thin wrappers that fix the scope and category for their callers.
 */
package calvavo.ui.input

import com.fs.starfarer.api.input.InputEventAPI
import org.lwjgl.input.Keyboard
import calvavo.configuration.RefitSettings

/** Canonical logical UI actions and their default key bindings. */
object InputActions {

    /**
     * Passed as the third KeyBinding argument for the tier bindings; the minus binding ORs 4 into
     * it.
     */
    private const val noCtrlAlt = 3

    /**
     * Indexed by group number minus one, so group 1 maps to index 0 (KEY_1). KEY_0 sits at index 9
     * and is reached only by a group value of 10.
     */
    private val NUMBER_KEYS = listOf(
        Keyboard.KEY_1, Keyboard.KEY_2, Keyboard.KEY_3, Keyboard.KEY_4, Keyboard.KEY_5,
        Keyboard.KEY_6, Keyboard.KEY_7, Keyboard.KEY_8, Keyboard.KEY_9, Keyboard.KEY_0,
    )

    /**
     * Scope comes from the action's category, except that command actions are split into MODAL,
     * OBSERVER and PANEL by id.
     */
    val catalog: InputActionMap =
        InputActionMap(
            InputActionId.entries.map { id ->
                InputAction(
                    id = id,
                    scope = when (id.category) {
                        ActionCategory.EDITOR -> InputScope.TEXT
                        ActionCategory.GROUP, ActionCategory.TIER -> InputScope.HOVER
                        ActionCategory.COMMAND -> when (id) {
                            InputActionId.CLOSE -> InputScope.MODAL
                            InputActionId.COLOR_RELOAD, InputActionId.COLOR_TOGGLE -> InputScope.OBSERVER
                            else -> InputScope.PANEL
                        }
                    },
                    bindings = when (id) {
                        // CLOSE and EDIT_ESCAPE share Escape, but they sit in different scopes
                        // (MODAL and TEXT), so a single-scope resolve picks one of them.
                        InputActionId.CLOSE, InputActionId.EDIT_ESCAPE -> edit(Keyboard.KEY_ESCAPE)
                        InputActionId.RESET -> edit(Keyboard.KEY_R, required = 1)
                        // The only binding that passes a non-zero third argument without going
                        // through edit or noCtrlAlt.
                        InputActionId.LAB -> listOf(KeyBinding(Keyboard.KEY_F6, 0, 7))
                        InputActionId.COLOR_RELOAD -> listOf(KeyBinding(Keyboard.KEY_F9))
                        InputActionId.COLOR_TOGGLE -> listOf(KeyBinding(Keyboard.KEY_F10))
                        InputActionId.EDIT_UP -> edit(Keyboard.KEY_UP)
                        InputActionId.EDIT_DOWN -> edit(Keyboard.KEY_DOWN)
                        InputActionId.EDIT_COMPLETE ->
                            edit(Keyboard.KEY_RETURN, Keyboard.KEY_NUMPADENTER, Keyboard.KEY_TAB)
                        InputActionId.EDIT_LEFT -> edit(Keyboard.KEY_LEFT)
                        InputActionId.EDIT_RIGHT -> edit(Keyboard.KEY_RIGHT)
                        InputActionId.EDIT_HOME -> edit(Keyboard.KEY_HOME)
                        InputActionId.EDIT_END -> edit(Keyboard.KEY_END)
                        InputActionId.EDIT_BACK -> edit(Keyboard.KEY_BACK)
                        InputActionId.EDIT_DELETE -> edit(Keyboard.KEY_DELETE)
                        InputActionId.EDIT_ALL -> edit(Keyboard.KEY_A, required = 1)
                        InputActionId.EDIT_COPY -> edit(Keyboard.KEY_C, required = 1)
                        InputActionId.EDIT_CUT -> edit(Keyboard.KEY_X, required = 1)
                        InputActionId.EDIT_PASTE -> edit(Keyboard.KEY_V, required = 1)
                        // Keypad plus needs required 0, while the main-row equals key is given
                        // required 4.
                        InputActionId.TIER_UP -> listOf(
                            KeyBinding(Keyboard.KEY_ADD, 0, noCtrlAlt),
                            KeyBinding(Keyboard.KEY_EQUALS, 4, noCtrlAlt),
                        )
                        InputActionId.TIER_DOWN -> listOf(
                            KeyBinding(Keyboard.KEY_SUBTRACT, 0, noCtrlAlt),
                            KeyBinding(
                                Keyboard.KEY_MINUS,
                                0,
                                noCtrlAlt or 4,
                            ),
                        )
                        InputActionId.GROUP_1,
                        InputActionId.GROUP_2,
                        InputActionId.GROUP_3,
                        InputActionId.GROUP_4,
                        InputActionId.GROUP_5,
                        InputActionId.GROUP_6,
                        InputActionId.GROUP_7,
                        InputActionId.GROUP_8,
                        InputActionId.GROUP_9,
                        InputActionId.GROUP_0,
                        -> {
                            // Throws IllegalStateException if a GROUP_* id has no group. That
                            // aborts the whole catalog build.
                            val group = checkNotNull(id.group)
                            listOf(KeyBinding(NUMBER_KEYS[group - 1]))
                        }
                    },
                )
            },
        )

    init {
        // Runs after catalog is built; duplicate wire ids make object initialization throw
        // IllegalStateException.
        check(InputActionId.entries.map { it.wireId }.distinct().size == InputActionId.entries.size)
    }

    /** F1 to F15. */
    fun isFunctionKey(code: Int): Boolean =
        code in Keyboard.KEY_F1..Keyboard.KEY_F10 ||
            code in Keyboard.KEY_F11..Keyboard.KEY_F12 ||
            code in Keyboard.KEY_F13..Keyboard.KEY_F15

    /**
     * Non-function keys are always enabled; function keys follow the setting.
     */
    fun keyEnabled(code: Int): Boolean = !isFunctionKey(code) || RefitSettings.functionKeysEnabled

    /**
     * A null input yields false, since null never equals the Tab code.
     */
    fun editorTraversal(input: KeyInput?): Boolean = input?.code == Keyboard.KEY_TAB

    /**
     * Every editor binding gets 2 as its third argument and allowRepeat = true; required defaults to 0
     * unless given.
     */
    private fun edit(vararg codes: Int, required: Int = 0): List<KeyBinding> =
        codes.map { KeyBinding(it, required, 2, allowRepeat = true) }

    /**
     * A disabled function key returns null before the catalog is consulted. Otherwise only the one
     * given scope is searched, and only actions of the given category that pass eligible are kept.
     */
    fun resolve(
        input: KeyInput,
        scope: InputScope,
        category: ActionCategory,
        eligible: (InputActionId) -> Boolean = { true },
    ): InputAction? =
        if (!keyEnabled(input.code)) null
        else catalog.resolve(input, listOf(scope)) { it.category == category && eligible(it) }

    /**
     * KEY_NONE reports no conflicts. Editor actions are left out, so a key shared only with text
     * editing is not listed.
     */
    fun detailConflicts(code: Int): List<String> = when {
        code == Keyboard.KEY_NONE -> emptyList()
        else -> catalog.actionsForKey(code)
            .filter { it.id.category != ActionCategory.EDITOR }
            .map { it.id.wireId }
    }

    /**
     * Returns null when no hover group action matches, for example when the key resolves to a tier
     * action instead.
     */
    fun group(input: KeyInput): Int? = resolve(input, InputScope.HOVER, ActionCategory.GROUP)?.id?.group

    /**
     * Returns null both when the event is not readable as a KeyInput and when no command matches.
     */
    fun command(event: InputEventAPI, scope: InputScope): InputActionId? =
        KeyInput.read(event)?.let { resolve(it, scope, ActionCategory.COMMAND)?.id }

    /**
     * True only for the CLOSE action resolved in MODAL scope.
     */
    fun close(event: InputEventAPI): Boolean =
        command(event, InputScope.MODAL) == InputActionId.CLOSE

    /**
     * Requires an unconsumed, non-repeat press of button 0 with Shift held and neither Ctrl nor
     * Alt.
     */
    fun shiftClick(event: InputEventAPI): Boolean =
        !event.isConsumed && event.isMouseDownEvent && event.eventValue == 0 &&
            !event.isRepeat && event.isShiftDown && !event.isCtrlDown && !event.isAltDown

    /** Pairs the left and right Alt keys for conflict detection. */
    fun detailCodes(binding: Int): IntArray = when (binding) {
        // Either Alt key returns both codes, so a binding on one side conflicts with the other.
        Keyboard.KEY_LMENU, Keyboard.KEY_RMENU ->
            intArrayOf(Keyboard.KEY_LMENU, Keyboard.KEY_RMENU)
        else -> intArrayOf(binding)
    }
}
