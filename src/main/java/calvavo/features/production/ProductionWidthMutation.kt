/*
 * Applies reversible width changes in order. If any apply throws, every step's restore runs,
 * including steps never applied. Rollback failures are attached as suppressed to the original
 * error, which is then rethrown.
 */
package calvavo.features.production

object ProductionWidthMutation {
    data class Step(
        val name: String,
        val apply: () -> Unit,
        val restore: () -> Unit
    )

    fun apply(steps: List<Step>) {
        try {
            steps.forEach { it.apply() }
        } catch (error: Throwable) {
            try {
                restore(steps)
            } catch (rollback: Throwable) {
                error.addSuppressed(rollback)
            }
            throw error
        }
    }

    fun restore(steps: List<Step>) {
        var primary: Throwable? = null
        steps.forEach { step ->
            try {
                step.restore()
            } catch (error: Throwable) {
                // Restore keeps going after a failure. The first failure, tagged with its step
                // name, is thrown, and later failures are suppressed into it.
                val tagged = IllegalStateException("width_restore:${step.name}", error)
                val current = primary
                if (current == null) {
                    primary = tagged
                } else {
                    current.addSuppressed(tagged)
                }
            }
        }
        primary?.let { throw it }
    }
}
