/*
 * Routes key input to action bindings grouped into scopes owned by one session, and hands commands
 * to an optional queue sink. Scopes are created first, then bindings are registered against them
 * after their scope kind is checked against the action catalog. Dispatch walks the foreground
 * layers in priority order and gives a key to the first matching binding not blocked by a higher
 * layer. Route outcomes go to an optional observer, reported once per change for each action, and
 * close tears everything down once.
 */
package calvavo.ui.input

internal class InputSession<C : Any>(
    private var enqueue: ((InputSubmission<C>) -> Unit)?,
    private var observe: ((ActionTransition) -> Unit)? = null,
    private var available: (() -> Boolean)? = { true },
) {
    // A linked map keeps registration order, which is the order unknownInput visits bindings; each
    // id maps to at most one binding.
    private val bindings = linkedMapOf<InputActionId, InputBinding<C>>()
    private val scopes = mutableListOf<InputScopeHandle>()
    private val lastTransition = mutableMapOf<InputActionId, ActionTransition>()
    private var foreground: List<InputScopeHandle> = emptyList()
    var closed = false
        private set

    fun foreground(vararg layers: InputScopeHandle) {
        require(layers.all { it.owner === this && it in scopes })
        // Duplicate layers are dropped, keeping first occurrences, and the resulting order is the
        // priority order dispatch uses.
        foreground = layers.distinct()
    }

    fun dispatch(input: KeyInput, invocation: ActionInvocation): Boolean = dispatch(input, foreground, invocation)

    fun unknownInput() {
        // Every binding is notified even when an earlier one throws; only the first failure is
        // rethrown afterwards, and the snapshot list keeps iteration stable if bindings change
        // meanwhile.
        bindings.values.toList().mapNotNull { runCatching { it.unknownInput() }.exceptionOrNull() }
            .firstOrNull()?.let { throw it }
    }

    fun scope(kind: InputScope, active: () -> Boolean = { true }, blocksLower: Boolean = false, passthrough: Set<InputActionId> = emptySet()): InputScopeHandle {
        check(!closed)
        return InputScopeHandle(this, kind, active, blocksLower, passthrough.toSet()).also { scopes += it }
    }

    fun register(
        id: InputActionId,
        scope: InputScopeHandle,
        allowed: (ActionInvocation) -> Boolean = { true },
        command: (ActionInvocation) -> C?,
        cancel: () -> Unit = {},
    ): InputBinding<C> {
        check(!closed && id !in bindings) { "duplicate_or_closed_input_registration:${id.wireId}" }
        require(scope.owner === this && scope in scopes)
        // The catalog must declare exactly one entry for the id, since single throws on none or
        // several, and its scope kind must equal the handle's kind.
        require(InputActions.catalog.declarations().single { it.id == id }.scope == scope.kind)
        return InputBinding(this, id, scope, allowed, command, cancel).also { bindings[id] = it }
    }

    fun registerCategory(
        category: ActionCategory,
        scope: InputScopeHandle,
        allowed: (InputActionId, ActionInvocation) -> Boolean = { _, _ -> true },
        command: (InputActionId, ActionInvocation) -> C?,
        cancel: (InputActionId) -> Unit = {},
    ): Map<InputActionId, InputBinding<C>> {
        val declarations = InputActions.catalog.declarations().filter { it.id.category == category }
        require(declarations.isNotEmpty())
        // Everything is checked before any registration, so a category is never left half
        // registered.
        check(!closed && declarations.none { it.id in bindings }) { "duplicate_or_closed_input_category:$category" }
        require(scope.owner === this && scope in scopes && declarations.all { it.scope == scope.kind })
        return declarations.associate { declaration ->
            val id = declaration.id
            id to register(id, scope, { invocation -> allowed(id, invocation) }, { invocation -> command(id, invocation) }, { cancel(id) })
        }
    }

    fun defer(command: C, valid: () -> Boolean = { true }): Boolean {
        // Returns false without enqueuing when the session is closed, unavailable, or its sink was
        // cleared by close.
        if (closed || available?.invoke() != true) return false
        val sink = enqueue ?: return false
        // The submission carries a predicate that rechecks closed state and availability whenever
        // it is evaluated, along with the caller's own validity test.
        sink(InputSubmission(command) { !closed && available?.invoke() == true && valid() })
        return true
    }

    fun dispatch(input: KeyInput, foreground: List<InputScopeHandle>, invocation: ActionInvocation): Boolean {
        if (closed || available?.invoke() != true) return false
        // Key-downs on disabled keys are dropped, but key-ups still pass.
        if (input.edge == KeyEdge.DOWN && !InputActions.keyEnabled(input.code)) return false
        require(foreground.all { it.owner === this && it in scopes }) { "foreign_input_scope" }
        // Any binding for this key whose capture accepts the key-up consumes it, regardless of
        // scope, foreground or blocking.
        if (input.edge == KeyEdge.UP) {
            InputActions.catalog.actionsForKey(input.code).forEach { declaration ->
                bindings[declaration.id]?.takeIf { it.capture(input, invocation) }?.let { return true }
            }
        }
        val active = foreground.distinct().filter { it.active }
        active.forEachIndexed { index, layer ->
            val declaration = InputActions.catalog.actionsForKey(input.code).firstOrNull {
                val binding = bindings[it.id]
                binding?.scope === layer && (binding.hasCapture || it.bindings.any { candidate -> candidate.matches(input) })
            } ?: return@forEachIndexed
            // For example, with active layers [A blocking lower with passthrough {x}, B], action y
            // found in B is reported SCOPE_BLOCKED and skipped, while x in B proceeds; lower
            // layers are still tried.
            val blocked = active.take(index).any { it.blocksLower && declaration.id !in it.passthrough }
            if (blocked) {
                transition(declaration.id, ActionRouteReason.SCOPE_BLOCKED, invocation.origin)
                return@forEachIndexed
            }
            val binding = bindings[declaration.id] ?: return@forEachIndexed
            if (binding.hasCapture) {
                if (binding.capture(input, invocation)) return true
            } else if (binding.trigger(invocation.copy(key = input))) return true
        }
        // When nothing handled the key, each matching action that is registered but outside the
        // active layers is reported DISABLED; unregistered ids produce no report.
        InputActions.catalog.actionsForKey(input.code).filter { declaration ->
            declaration.bindings.any { it.matches(input) } && bindings[declaration.id]?.scope !in active
        }.forEach { declaration ->
            if (declaration.id in bindings) {
                transition(declaration.id, ActionRouteReason.DISABLED, invocation.origin)
            }
        }
        return false
    }

    internal fun owns(binding: InputBinding<C>): Boolean =
        !closed && bindings[binding.id] === binding

    internal fun contains(binding: InputBinding<C>): Boolean =
        owns(binding) && available?.invoke() == true

    internal fun release(binding: InputBinding<C>) {
        if (bindings[binding.id] === binding) {
            bindings.remove(binding.id)
        }
    }

    internal fun transition(id: InputActionId, reason: ActionRouteReason, origin: ActionOrigin) {
        val observer = observe ?: return
        val value = ActionTransition(id, reason, origin)
        // The observer runs only when this transition differs from the last one stored for the id,
        // and its exceptions are swallowed.
        if (lastTransition.put(id, value) != value) runCatching { observer(value) }
    }

    fun close(): List<Throwable> {
        if (closed) return emptyList()
        // Marked closed first, so owns and contains already return false while the bindings close
        // below.
        closed = true
        val current = bindings.values.toList()
        bindings.clear()
        enqueue = null
        available = null
        // Every binding is closed even if others throw; their failures are collected and returned.
        val failures = current.mapNotNull { runCatching(it::close).exceptionOrNull() }
        scopes.forEach { it.close() }
        scopes.clear()
        foreground = emptyList()
        observe = null
        lastTransition.clear()
        return failures
    }

    // Counts only bindings still registered; zero after close.
    val size: Int get() = bindings.size
}
