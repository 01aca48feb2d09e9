/*
 * Allows at most one launch between resets: enqueue holds a single pending request while nothing
 * has launched, and commit always uses up that request. A launch happens only when the caller is
 * active, passes the very same context object, and the stored check still returns true.
 */
package calvavo.features.targettest

internal class TargetTestLaunchGate {
    private var pending: Any? = null
    private var pendingValid: (() -> Boolean)? = null
    var launched = false
        private set

    val canEnqueue: Boolean get() = !launched && pending == null

    fun enqueue(context: Any, valid: () -> Boolean = { true }): Boolean {
        if (!canEnqueue) return false
        pending = context
        pendingValid = valid
        return true
    }

    fun commit(context: Any?, active: Boolean): Boolean {
        val request = pending ?: return false
        val valid = pendingValid
        // Clearing before the checks means a failed commit drops the request, so enqueue works
        // again.
        pending = null
        pendingValid = null
        if (active && context === request && !launched && valid?.invoke() == true) {
            launched = true
            return true
        }
        return false
    }

    fun reset() {
        pending = null
        pendingValid = null
        launched = false
    }
}
