/*
 * Times panel work through the shared aggregation collector and hands each finished sample to the
 * diagnostic source. `measure` times the work only while the recorder is active; otherwise it just
 * runs the work. The recorder is tied to the thread that built it, and `flush`, `reset` and
 * `close` throw on any other thread. After `close`, the recorder is retired for good, so every
 * later measurement runs unmeasured.
 */
package calvavo.api.diagnostics

import java.util.function.BooleanSupplier
import java.util.function.Supplier

import calvavo.diagnostics.PerformanceAggregation

/** Binds the shared aggregation core to one panel-owned measurements sink. */
class PerformanceRecorder(
    private val source: DiagnosticSource,
    private var enabled: BooleanSupplier?,
    clock: () -> Long = System::nanoTime,
) {
    /**
     * A data class, so two operations with the same name count as the same id.
     */
    private data class Operation(override val id: String) : PerformanceAggregation.OperationId
    /**
     * Captured once at construction, and both `active()` and `checkThread()` compare against it.
     */
    private val owner = Thread.currentThread().id
    private var retired = false
    private val core =
        PerformanceAggregation.Collector(
            { active() },
            clock,
            { _, panel, breakdown ->
                source.performanceSample(panel, breakdown) },
        )

    /**
     * An enabled supplier that is null or throws counts as disabled, so a broken toggle only turns
     * measuring off.
     */
    private fun active(): Boolean = !retired && source.isOpen &&
        Thread.currentThread().id == owner && runCatching {
            enabled?.asBoolean ?: false }.getOrDefault(false)

    private fun id(value: String?): Boolean = value?.matches(ID_PATTERN) == true

    fun <T> measure(
        owner: Any,
        panel: String,
        lifecycle: String,
        operation: String,
        sizes: Supplier<Map<String, Int>>,
        correlation: DiagnosticContext?,
        work: PerformanceStatistics.Work<T, *>,
    ): T {
        // An inactive recorder or a malformed id still runs the work and returns its result, just
        // without timing it.
        if (!active() || !id(panel) || !id(lifecycle) || !id(operation)) {
            return work.run()
        }
        return core.measure(
            owner,
            panel,
            Operation(operation),
            { sizes.get().entries.take(8).associate { entry ->
                val key = entry.key
                // Only the first eight size entries, in map iteration order, are kept, and a key
                // that fails the id pattern throws when the collector reads the sizes.
                require(id(key))
                key to entry.value
            } },
            lifecycle,
            correlation?.correlationId,
            { work.run() },
        )
    }

    fun flush(owner: Any, panel: String?) {
        checkThread()
        // Collector failures are swallowed, so a flush never breaks the caller.
        if (!retired) runCatching { core.flush(owner, panel = panel) }
    }

    fun reset() {
        checkThread()
        if (!retired) runCatching { core.reset() }
    }

    fun checkThread() {
        check(Thread.currentThread().id == owner) { "performance_lifecycle_requires_owner_thread" }
    }

    fun close(finished: Runnable?) {
        checkThread()
        if (!retired) {
            // Clearing `enabled` drops the supplier reference, and `retired` keeps `active()`
            // false from now on.
            retired = true
            enabled = null
            runCatching { core.reset("close") }
        }
        // The callback is scheduled even on a repeated close, so every caller's `finished` runs.
        finished?.let { target -> core.afterScope { target.run() } }
    }

    private companion object {
        /**
         * Accepts one to 96 letters, digits or `_.:-`, so "hull.list:v2" matches but "a b" and ""
         * do not.
         */
        val ID_PATTERN = Regex("[A-Za-z0-9_.:-]{1,96}")
    }
}
