/*
 * Holds at most one pending filter action and runs it only while the lifecycle is active, not
 * closed, and still in the generation it was submitted in. Every call must come from the thread
 * that built the instance. invalidate, deactivate, fail and close each bump the generation and
 * clear pending work, so earlier work never runs.
 */
package calvavo.ui.input

internal class FilterLifecycle {
    private val owner = Thread.currentThread()
    private var generation = 0L
    private var active = true
    private var closed = false
    var failed = false
        private set
    private var pending: Pair<Long, () -> Unit>? = null

    private fun checkThread() = check(Thread.currentThread() === owner)

    fun submit(action: () -> Unit): Boolean {
        checkThread()
        // A second submission is rejected while one is pending, and the first submission is kept.
        if (closed || !active || pending != null) return false
        pending = generation to action
        return true
    }

    fun invalidate() {
        checkThread()
        generation += 1
        pending = null
    }

    fun deactivate() {
        checkThread()
        if (closed || !active) return
        active = false
        invalidate()
    }

    fun fail() {
        checkThread()
        if (closed) return
        failed = true
        deactivate()
    }

    fun reactivate(retry: Boolean = false) {
        checkThread()
        check(!closed)
        // After fail, the lifecycle stays inactive until reactivate is called with retry = true.
        if (failed && !retry) return
        failed = false
        if (!active) {
            active = true
            invalidate()
        }
    }

    fun advance(qualified: Boolean): Boolean {
        checkThread()
        // An unqualified frame deactivates the lifecycle, so reactivate is needed before work can
        // run again.
        if (!qualified) {
            deactivate()
            return false
        }
        if (closed || !active) return false
        val work = pending ?: return false
        pending = null
        // Work submitted before the last invalidation is dropped.
        if (work.first != generation) return false
        work.second()
        return true
    }

    fun close() {
        checkThread()
        if (closed) return
        closed = true
        active = false
        invalidate()
    }
}
