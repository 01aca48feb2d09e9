/*
 * Bundles a new description with the keys it changes; both key sets are copied into
 * insertion-ordered, read-only sets.
 */
package calvavo.api.ui

import java.util.Collections
import java.util.LinkedHashSet

/** Update carrying a new description, its changed and replaced keys, and optional bindings. */
class UiTreeUpdate @JvmOverloads constructor(
    val description: UiTreeDescription,
    changedKeys: Set<String>,
    replacementKeys: Set<String> = emptySet(),
    val bindings: UiTreeBindings? = null,
) {
    val changedKeys: Set<String> = Collections.unmodifiableSet(LinkedHashSet(changedKeys))
    val replacementKeys: Set<String> = Collections.unmodifiableSet(LinkedHashSet(replacementKeys))

    init {
        // Blank keys are rejected, and every replacement key must also appear among the changed
        // keys.
        require((changedKeys + replacementKeys).all(String::isNotBlank))
        require(changedKeys.containsAll(replacementKeys)) { "ui_tree_replacement_must_be_declared" }
    }
}
