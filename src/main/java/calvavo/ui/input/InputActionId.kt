/*
 * Lists every input action with a stable dotted wire id and a category. The group actions also
 * carry a slot number.
 */
package calvavo.ui.input

enum class InputActionId(
    val wireId: String,
    val category: ActionCategory,
    val group: Int? = null
) {
    CLOSE("ui.close", ActionCategory.COMMAND),
    RESET("panel.reset", ActionCategory.COMMAND),
    LAB("laboratory.open", ActionCategory.COMMAND),
    /**
     * Only these two are handled by DiagnosticInputHost, which raises an error for any other id.
     */
    COLOR_RELOAD("diagnostic.color.reload", ActionCategory.COMMAND),
    COLOR_TOGGLE("diagnostic.color.toggle", ActionCategory.COMMAND),

    /**
     * Editor actions cover suggestion navigation, caret movement, deletion and clipboard
     * operations.
     */
    EDIT_ESCAPE("text.escape", ActionCategory.EDITOR),
    EDIT_UP("text.suggestion.previous", ActionCategory.EDITOR),
    EDIT_DOWN("text.suggestion.next", ActionCategory.EDITOR),
    EDIT_COMPLETE("text.complete", ActionCategory.EDITOR),
    EDIT_LEFT("text.left", ActionCategory.EDITOR),
    EDIT_RIGHT("text.right", ActionCategory.EDITOR),
    EDIT_HOME("text.home", ActionCategory.EDITOR),
    EDIT_END("text.end", ActionCategory.EDITOR),
    EDIT_BACK("text.backspace", ActionCategory.EDITOR),
    EDIT_DELETE("text.delete", ActionCategory.EDITOR),
    EDIT_ALL("text.select.all", ActionCategory.EDITOR),
    EDIT_COPY("text.copy", ActionCategory.EDITOR),
    EDIT_CUT("text.cut", ActionCategory.EDITOR),
    EDIT_PASTE("text.paste", ActionCategory.EDITOR),

    /**
     * The two TIER actions step the weapon tier up or down.
     */
    TIER_UP("weapon.tier.up", ActionCategory.TIER),
    TIER_DOWN("weapon.tier.down", ActionCategory.TIER),

    /**
     * group is set only on GROUP entries, and every other entry keeps null.
     */
    GROUP_1("item.group.1", ActionCategory.GROUP, 1),
    GROUP_2("item.group.2", ActionCategory.GROUP, 2),
    GROUP_3("item.group.3", ActionCategory.GROUP, 3),
    GROUP_4("item.group.4", ActionCategory.GROUP, 4),
    GROUP_5("item.group.5", ActionCategory.GROUP, 5),
    GROUP_6("item.group.6", ActionCategory.GROUP, 6),
    GROUP_7("item.group.7", ActionCategory.GROUP, 7),
    GROUP_8("item.group.8", ActionCategory.GROUP, 8),
    GROUP_9("item.group.9", ActionCategory.GROUP, 9),
    /**
     * GROUP_0 is the tenth slot, so both its group and its wire id use 10 rather than 0.
     */
    GROUP_0("item.group.10", ActionCategory.GROUP, 10);
}
