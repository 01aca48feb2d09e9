package calvavo.ui.input

class InputScopeHandle internal constructor(
    internal val owner: Any,
    val kind: InputScope,
    private var allowed: (() -> Boolean)?,
    val blocksLower: Boolean,
    val passthrough: Set<InputActionId>,
) {
    /**
     * A closed handle, with allowed null, is never active.
     */
    val active: Boolean get() = allowed?.invoke() ?: false

    fun close() {
        // Makes active false for good, which disables every binding that uses this handle.
        allowed = null
    }
}
