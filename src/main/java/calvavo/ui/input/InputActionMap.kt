/*
 * Indexes input actions by the key codes of their bindings, and resolves a key press to one action
 * by trying scopes in the order given. Construction rejects duplicate ids and overlapping bindings
 * within a scope, so each scope yields at most one match.
 */
package calvavo.ui.input

class InputActionMap(actions: List<InputAction>) {
  /**
   * distinct keeps an action listed once per code, even when several of its bindings share that
   * code.
   */
  private val byKey: Map<Int, List<InputAction>> = actions
    .flatMap { action -> action.bindings.map { binding -> binding.code to action } }
    .groupBy({ (code, _) -> code }, { (_, action) -> action })
    .mapValues { (_, entries) -> entries.distinct() }

  init {
    require(actions.map { it.id }.distinct().size == actions.size) { "duplicate_input_action" }
    // Each action is checked only against later ones, so every pair is tested once.
    actions.forEachIndexed { index, action ->
      actions.drop(index + 1)
        .filter { it.scope == action.scope }
        .forEach { other ->
          require(
            action.bindings.none { binding -> other.bindings.any { binding.overlaps(it) } }
          ) { "ambiguous_input_actions:${action.id}:${other.id}" }
        }
    }
  }

  fun declarations(): List<InputAction> {
    return byKey.values.flatten().distinct()
  }

  fun actionsForKey(code: Int): List<InputAction> {
    return byKey[code].orEmpty()
  }

  fun resolve(
    input: KeyInput,
    scopes: List<InputScope>,
    eligible: (InputActionId) -> Boolean
  ): InputAction? {
    // An unbound code returns null without checking scopes.
    val candidates = byKey[input.code] ?: return null
    // The first scope with an eligible, matching candidate wins.
    for (scope in scopes) {
      val action = candidates.firstOrNull { candidate ->
        candidate.scope == scope &&
          eligible(candidate.id) &&
          candidate.bindings.any { binding -> binding.matches(input) }
      }

      if (action != null) {
        return action
      }
    }

    return null
  }
}
