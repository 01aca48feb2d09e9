/*
 * Defines the lifecycle hooks for a piece of UI content, all no-ops by default, with activate
 * falling through to reactivate. The group lease passes each hook on to every child, collects the
 * failures, and closes all children through one resource scope.
 */
package calvavo.api.ui

import calvavo.ui.controls.UiResourceScope

interface UiContentLease : AutoCloseable {
    val contentHeight: Float
    fun setEnabled(value: Boolean) {}
    fun activate() = reactivate()
    fun published() {}
    fun deactivate() {}
    fun reactivate() {}
    override fun close() {}
    fun saveState(): Any? = null

    companion object {
        @JvmStatic fun passive(height: Float): UiContentLease = group(height, emptyList())
        @JvmStatic fun group(height: Float, children: List<UiContentLease>): UiContentLease {
            // NaN and infinite heights fail isFinite, and negatives fail the second check.
            require(height.isFinite() && height >= 0f)
            // Snapshot, so the caller's later edits don't change the group.
            val contents = children.toList()
            val cleanup = UiResourceScope().apply {
                // Each child's close is registered under a key built from its index, e.g.
                // "child-0", so the keys never clash.
                contents.forEachIndexed { index, child -> own("child-$index") { child.close() } }
            }
            // Runs the action on every child, then rethrows the first failure with the others suppressed.
            fun each(action: UiContentLease.() -> Unit) {
                val failures = contents.mapNotNull { runCatching { it.action() }.exceptionOrNull() }
                failures.firstOrNull()?.let { first ->
                    failures.drop(1).filter { it != first }.forEach(first::addSuppressed)
                    throw first
                }
            }
            return object : UiContentLease {
                override val contentHeight = height
                override fun setEnabled(value: Boolean) = each { setEnabled(value) }
                /**
                 * Overridden explicitly; the default would call reactivate, so the children's
                 * activate would never run.
                 */
                override fun activate() = each { activate() }
                override fun published() = each { published() }
                override fun deactivate() = each { deactivate() }
                override fun reactivate() = each { reactivate() }
                override fun close() = cleanup.close()
            }
        }
    }
}
