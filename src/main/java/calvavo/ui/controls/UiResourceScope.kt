/*
 * Keeps keyed cleanup actions on one thread and runs them in two phases: retire, which leaves the
 * scope usable, and close, which retires and then releases each entry in reverse order of
 * registration. A failing action never stops the others; the first failure is rethrown. A close
 * that arrives during retiring waits until retiring ends. Entries whose release threw stay in
 * pendingKeys, so a later close runs them again.
 */
package calvavo.ui.controls

internal class UiResourceScope : AutoCloseable {
    /**
     * Captured at construction; own, retire and close throw when called from any other thread.
     */
    private val thread = Thread.currentThread()

    private fun checkThread() {
        if (Thread.currentThread() != thread) {
            throw IllegalStateException("resource_scope_wrong_thread")
        }
    }

    private class Resource(
        val key: String,
        var retire: (() -> Unit)?,
        var release: (() -> Unit)?,
    )

    private val resources = mutableListOf<Resource>()
    private var retired = false
    private var releasing = false
    private var retiring = false
    private var closeRequested = false

    /**
     * A retired scope that still holds entries, such as ones whose release threw, reports false.
     */
    val isClosed: Boolean
        get() = retired && resources.isEmpty()

    val isRetired: Boolean
        get() = retired

    val pendingKeys: List<String>
        get() = resources.map(Resource::key)

    fun own(key: String, retire: () -> Unit = {}, release: () -> Unit) {
        checkThread()
        if (retired || releasing) throw IllegalStateException("resource_scope_retired")
        // Blank keys and keys already pending are both rejected, with the same message.
        if (key.isBlank() || resources.any { it.key == key }) {
            throw IllegalArgumentException("resource_key_duplicate:$key")
        }
        resources += Resource(key, retire, release)
    }

    // Runs every action; the first failure is rethrown with later ones suppressed.
    private fun failures(actions: List<() -> Unit>) {
        var first: Throwable? = null
        actions.forEach { action ->
            try {
                action()
            } catch (error: Throwable) {
                val current = first
                if (current != null) {
                    if (current !== error) current.addSuppressed(error)
                } else {
                    first = error
                }
            }
        }
        first?.let { throw it }
    }

    fun retire() {
        checkThread()
        retired = true
        // A retire called from inside a retire action only marks the scope retired; the running
        // pass finishes the work.
        if (retiring) return
        retiring = true
        failures(listOf(
            {
                try {
                    failures(resources.asReversed().map { resource ->
                        {
                            resource.retire?.invoke()
                            // The action is cleared only after it succeeds, so a retire that threw
                            // runs again on the next pass.
                            resource.retire = null
                        }
                    })
                } finally {
                    retiring = false
                }
            },
            {
                // A close requested while retiring runs once retiring has finished.
                if (closeRequested && !releasing) {
                    closeRequested = false
                    closeResources(retireFirst = false)
                }
            },
        ))
    }

    override fun close() {
        closeResources(retireFirst = true)
    }

    private fun closeResources(retireFirst: Boolean) {
        checkThread()
        // A repeated or re-entrant close returns without doing anything.
        if (isClosed || releasing) return
        if (retiring) {
            closeRequested = true
            return
        }
        retired = true
        releasing = true
        try {
            // Close retires first, so every retire runs before any release; the deferred path
            // skips this because retire has just run.
            val prefix = if (retireFirst) listOf { retire() } else emptyList()
            val releases = resources.asReversed().map { resource ->
                {
                    resource.release?.invoke()
                    resource.release = null
                    resource.retire = null
                    Unit
                }
            }
            failures(prefix + releases)
        } finally {
            // Entries whose release failed stay pending.
            resources.removeAll { it.release == null }
            releasing = false
        }
    }
}
