/*
 * Times measured blocks and groups the results into windows, one per owner object and per
 * combination of panel, lifecycle and correlation id. Each window is later passed as a map to a
 * caller-supplied output callback. Collector.measure times a block on the current thread and
 * tracks nesting in a thread-local Scope. record then folds the duration into a per-operation
 * Sample inside the matching Window, and SizeSample further splits durations by item-count ranges
 * taken from the context. Capacity limits, a five-second span, flush or reset each give a window a
 * flushReason. drain removes and emits flagged windows outside the collector's lock, and only once
 * no measured scope is open on the calling thread.
 */
package calvavo.diagnostics

import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

object PerformanceAggregation {
    /**
     * Inclusive upper limits in nanoseconds for the latency histogram: 100_000 ns is 0.1 ms,
     * matching the bucketUpperMs list that drain emits.
     */
    private val bucketLimits = longArrayOf(
        100_000L,
        500_000L,
        1_000_000L,
        5_000_000L,
        16_000_000L
    )

    /**
     * Inclusive upper item counts per size bin, so 250 items lands at index 2 (101..500).
     * Int.MAX_VALUE comes last, so any non-negative count finds a bin.
     */
    private val sizeLimits = intArrayOf(0, 100, 500, 1_000, 5_000, 10_000, Int.MAX_VALUE)
    /**
     * Only these context keys are binned by size; other keys appear only in lastContext.
     */
    private val sizeFields = setOf(
        "rows", "candidates", "nativeRows", "predictedRows", "sourceRows",
        "designRows", "beforeRows", "afterRows", "candidateRows",
        "filteredRows", "visibleRows", "removed", "visitedNodes",
        "scanRoots", "nodeBudget", "rebuiltRows", "overlapRows",
        "enteredRows"
    )

    /**
     * Statistics for one dimension and one size bin. minItems starts at Int.MAX_VALUE so the first
     * add always replaces it.
     */
    class SizeSample {
        val timing = Sample()
        var minItems = Int.MAX_VALUE
        var maxItems = 0
        var totalItems = 0L

        fun add(items: Int, nanos: Long) {
            minItems = minOf(minItems, items)
            maxItems = maxOf(maxItems, items)
            totalItems += items
            timing.add(nanos)
        }

        // lowerItems is one above the previous limit, so bucket 1 reports 1..100 and bucket 0
        // reports 0..0.
        fun fields(dimension: String, bucket: Int): Map<String, Any?> {
            return mapOf(
                "dimension" to dimension,
                "lowerItems" to if (bucket == 0) 0 else sizeLimits[bucket - 1] + 1,
                "upperItems" to sizeLimits[bucket],
                "minItems" to minItems,
                "maxItems" to maxItems,
                "totalItems" to totalItems,
                "calls" to timing.calls,
                "totalMs" to timing.totalNanos / 1_000_000.0,
                "maxMs" to timing.maxNanos / 1_000_000.0,
                "bucketCounts" to timing.buckets.toList()
            )
        }
    }

    /**
     * Aggregate for one operation in one window. The last* fields and context are overwritten on
     * every record, so they describe only the most recent call.
     */
    class Sample {
        var calls = 0L
        var totalNanos = 0L
        var maxNanos = 0L
        // One extra bucket for durations above the last limit
        val buckets = LongArray(bucketLimits.size + 1)
        var context: Map<String, Int> = emptyMap()
        /**
         * Maps dimension to one slot per sizeLimits entry; a slot stays null until a count lands
         * in it, and null slots are skipped in sizeGroups. Insertion order keeps dimensions in
         * first-seen order.
         */
        val sizes = LinkedHashMap<String, Array<SizeSample?>>()
        var lastUpdateId = 0L
        var lastDepth = 0
        var lastParent: String? = null
        var lastRoot = ""

        fun addSizes(context: Map<String, Int>, nanos: Long) {
            context.forEach { (dimension, items) ->
                if (dimension !in sizeFields || items < 0) return@forEach
                val bins = sizes.getOrPut(dimension) {
                    arrayOfNulls(sizeLimits.size)
                }
                val bucket = sizeLimits.indexOfFirst { items <= it }
                bins[bucket]?.add(items, nanos)
                    ?: SizeSample().also { sample ->
                        bins[bucket] = sample
                        sample.add(items, nanos)
                    }
            }
        }

        fun add(nanos: Long) {
            // Negative durations count as zero. For example, 750_000 ns first fits the 1_000_000
            // limit at index 2, while 20_000_000 ns fits none, so indexOfFirst gives -1 and it
            // goes to the overflow bucket at index 5.
            val value = nanos.coerceAtLeast(0L)
            calls += 1L
            totalNanos += value
            maxNanos = maxOf(maxNanos, value)
            val bucket = bucketLimits.indexOfFirst { value <= it }.let {
                if (it >= 0) it else buckets.lastIndex
            }
            buckets[bucket] += 1L
        }
    }

    /**
     * enabled, nowNanos and output are caller-supplied; exceptions thrown by the first two are
     * caught wherever they are called.
     */
    class Collector(
        private val enabled: () -> Boolean,
        private val nowNanos: () -> Long,
        private val output: (Any, String, Map<String, Any?>) -> Unit
    ) {
        /**
         * startedAt can move earlier after creation, because an enclosing measurement records
         * after its nested ones and has an earlier start.
         */
        private class Window(
            var startedAt: Long,
            val panel: String,
            val lifecycle: String?,
            val correlationId: String?,
            val id: Long
        ) {
            val samples = linkedMapOf<OperationId, Sample>()
            var flushReason: String? = null
            var endedAt = startedAt
        }

        /**
         * Nesting state for one thread's outermost measure call. Every record made within it
         * shares id, which becomes lastUpdateId.
         */
        private class Scope(
            val id: Long,
            val root: OperationId
        ) {
            val stack = ArrayList<OperationId>()
            /**
             * Set by reset while the scope is open; record copies it onto every window it touches
             * afterwards in the same scope.
             */
            var flushReason: String? = null
        }

        /**
         * Maps a panel/lifecycle/correlation key to windows per owner. Weak keys let windows of
         * unreachable owners disappear, and record refuses new windows once 64 exist in total.
         */
        private val windows = linkedMapOf<String, WeakHashMap<Any, Window>>()
        @Volatile
        private var pendingOutput = false
        /**
         * Counts samples discarded for capacity; drain reports the count and resets it to zero.
         */
        private var droppedSamples = 0L
        private val nextScopeId = AtomicLong()
        private var nextWindowId = 0L
        private val scopes = ThreadLocal<Scope>()
        // Set while output runs so measurements made by the output itself are not recorded
        private val outputGuard = ThreadLocal<Boolean>()
        private val afterScopeActions = ThreadLocal<MutableList<() -> Unit>?>()

        /**
         * Runs the action at once outside a measured scope; inside one, it is queued and run after
         * the outermost measure ends and drain has run.
         */
        fun afterScope(action: () -> Unit) {
            if (scopes.get() == null) {
                action()
                return
            }
            afterScopeActions.get()?.add(action)
                ?: run {
                    val actions = mutableListOf(action)
                    afterScopeActions.set(actions)
                }
        }

        fun <T> measure(
            owner: Any,
            panel: String,
            operation: OperationId,
            context: () -> Map<String, Int> = { emptyMap() },
            lifecycle: String? = null,
            correlation: String? = null,
            block: () -> T
        ): T {
            // When disabled, when enabled throws, or while output is running on this thread, the
            // block runs unmeasured.
            if (outputGuard.get() == true || runCatching { enabled() }.getOrDefault(false) != true) {
                return block()
            }
            val start = runCatching { nowNanos() }.getOrNull() ?: return block()
            // The first measure on a thread opens the scope, and its operation becomes the root
            // for all nested samples.
            val scope = scopes.get() ?: Scope(nextScopeId.incrementAndGet(), operation).also {
                scopes.set(it)
            }
            // Depth is the number of enclosing measure calls, so 0 marks the outermost.
            val depth = scope.stack.size
            val parent = scope.stack.lastOrNull()
            scope.stack.add(operation)
            try {
                return block()
            } finally {
                // Recording errors are swallowed so they never replace the block's result or
                // exception. The context lambda runs after the block, so it sees the state at the
                // end.
                runCatching {
                    val end = nowNanos()
                    record(owner, panel, operation, start, end,
                        runCatching { context() }.getOrDefault(emptyMap()),
                        scope, depth, parent, lifecycle, correlation)
                }
                // The pop runs even when recording failed, keeping the stack in step with depth.
                scope.stack.removeAt(scope.stack.lastIndex)
                // The scope is removed before drain and the queued actions run. That way
                // afterScope, flush and reset called from them act immediately instead of queueing
                // again.
                if (depth == 0) {
                    scopes.remove()
                    runCatching { drain() }
                    val actions = afterScopeActions.get()
                    afterScopeActions.remove()
                    actions?.forEach { action ->
                        runCatching { action() }
                    }
                }
            }
        }

        @Synchronized
        private fun record(
            owner: Any,
            panel: String,
            operation: OperationId,
            start: Long,
            end: Long,
            context: Map<String, Int>,
            scope: Scope,
            depth: Int,
            parent: OperationId?,
            lifecycle: String?,
            correlationId: String?
        ) {
            // Fields are joined with NUL separators, so a null lifecycle or correlation id shares
            // a key with an empty one.
            val key = "$panel\u0000${lifecycle.orEmpty()}\u0000${correlationId.orEmpty()}"
            val existing = windows[key]?.get(owner)
            // Empty weak maps are pruned first, so collected owners do not count against the limit
            // of 64.
            if (existing == null) windows.entries.removeAll { it.value.isEmpty() }
            if (existing == null && windows.values.sumOf { it.size } >= 64) {
                droppedSamples += 1L
                return
            }
            val window = existing ?: Window(
                start, panel, lifecycle, correlationId, ++nextWindowId
            ).also {
                windows.getOrPut(key) { WeakHashMap() }[owner] = it
            }
            // A 65th distinct operation is dropped, and the window is marked for a capacity flush.
            if (!window.samples.containsKey(operation) && window.samples.size >= 64) {
                droppedSamples += 1L
                window.flushReason = "capacity"
                pendingOutput = true
                return
            }
            // When this new window brings the total to 64, the first window in key order is
            // flagged to free room at the next drain.
            if (existing == null && windows.values.sumOf { it.size } >= 64) {
                windows.values.asSequence()
                    .mapNotNull { it.values.firstOrNull() }
                    .firstOrNull()
                    ?.let { it.flushReason = it.flushReason ?: "capacity" }
                pendingOutput = true
            }
            window.startedAt = minOf(window.startedAt, start)
            window.endedAt = maxOf(window.endedAt, end)
            scope.flushReason?.let { window.flushReason = it }
            val sample = window.samples.getOrPut(operation) { Sample() }
            sample.add(end - start)
            // Only the first eight context entries, in the map's iteration order, are kept and
            // binned.
            sample.context = context.entries.take(8).associate { it.key to it.value }
            sample.addSizes(sample.context, end - start)
            sample.lastUpdateId = scope.id
            sample.lastDepth = depth
            sample.lastParent = parent?.id
            sample.lastRoot = scope.root.id

            // 5_000_000_000 ns is five seconds from window start: a record ending 5.2 s after
            // startedAt flags the window unless it is already flagged.
            if (end - window.startedAt >= 5_000_000_000L && window.flushReason == null) {
                window.flushReason = "interval"
            }
            if (window.flushReason != null) pendingOutput = true
        }

        /**
         * Flags the owner's windows, optionally only those of one panel. Every window under a key
         * shares a panel, so checking the first is enough.
         */
        fun flush(owner: Any, now: Long? = null, reason: String = "close", panel: String? = null) {
            synchronized(this) {
                val all = windows.values.filter {
                    panel == null || it.values.firstOrNull()?.panel == panel
                }
                if (all.none { it.containsKey(owner) }) return
                // If the clock fails, 0 is used, and maxOf then keeps the existing endedAt.
                val end = now ?: runCatching { nowNanos() }.getOrDefault(0L)
                all.forEach { panelWindows ->
                    panelWindows[owner]?.let { window ->
                        window.endedAt = maxOf(window.endedAt, end)
                        window.flushReason = reason
                        pendingOutput = true
                    }
                }
            }
            // Inside a measured scope, output waits until the outermost measure ends.
            if (scopes.get() == null) {
                drain()
            }
        }

        private fun drain() {
            // An unlocked check of the volatile flag skips locking when nothing is flagged.
            if (!pendingOutput) return

            val ready: List<Pair<Any, Window>>
            val droppedAtBoundary: Long
            // Flagged windows are detached under the lock, so later records start fresh windows
            // with new ids.
            synchronized(this) {
                pendingOutput = false
                droppedAtBoundary = droppedSamples
                droppedSamples = 0L
                ready = windows.values.flatMap { panelWindows ->
                    val finished = panelWindows.entries
                        .filter { it.value.flushReason != null }
                        .map { it.key to it.value }
                    finished.forEach { panelWindows.remove(it.first) }
                    finished
                }
                windows.entries.removeAll { it.value.isEmpty() }
            }

            // Output runs outside the lock, and the guard makes measure calls made by output run
            // unmeasured.
            outputGuard.set(true)
            try {
                for ((owner, window) in ready) {
                    runCatching {
                        // meanMs cannot divide by zero: a Sample is created only when record is
                        // about to add to it, so calls is at least 1.
                        output(owner, window.panel, mapOf(
                        "windowMs" to (window.endedAt - window.startedAt)
                            .coerceAtLeast(0L) / 1_000_000.0,
                        "windowId" to window.id,
                        "lifecycle" to window.lifecycle,
                        "correlationId" to window.correlationId,
                        "clock" to "wall_time",
                        "flushReason" to window.flushReason,
                        "sizeSchemaVersion" to 1,
                        "correlation" to "last_sample_scope",
                        "outputBoundary" to "outside_measured_scope",
                        "droppedSamplesAtBoundary" to droppedAtBoundary,
                        "bucketUpperMs" to listOf(0.1, 0.5, 1.0, 5.0, 16.0, "infinity"),
                        "operations" to window.samples.mapKeys { it.key.id }.mapValues { (_, value) ->
                            mapOf(
                                "calls" to value.calls,
                                "totalMs" to value.totalNanos / 1_000_000.0,
                                "meanMs" to value.totalNanos / 1_000_000.0 / value.calls,
                                "maxMs" to value.maxNanos / 1_000_000.0,
                                "bucketCounts" to value.buckets.toList(),
                                "lastContext" to value.context,
                                "sizeGroups" to value.sizes.flatMap { (dimension, bins) ->
                                    bins.mapIndexedNotNull { index, sample ->
                                        sample?.fields(dimension, index)
                                    }
                                },
                                "lastUpdateId" to value.lastUpdateId,
                                "lastDepth" to value.lastDepth,
                                "lastParent" to value.lastParent,
                                "lastRoot" to value.lastRoot
                            )
                        }
                    ))
                    }
                }
            } finally {
                outputGuard.remove()
            }
        }

        /**
         * Marking the open scope also flags windows first touched later in the same scope. Every
         * existing window is flagged with the given reason.
         */
        fun reset(reason: String = "reset") {
            scopes.get()?.flushReason = reason
            synchronized(this) {
                if (windows.isEmpty()) return
                val end = runCatching { nowNanos() }.getOrDefault(0L)
                windows.values.forEach { panelWindows ->
                    panelWindows.values.forEach { window ->
                        window.endedAt = maxOf(window.endedAt, end)
                        window.flushReason = reason
                    }
                }
                pendingOutput = windows.isNotEmpty()
            }
            if (scopes.get() == null) {
                drain()
            }
        }
    }

    /**
     * Its id is the key under operations in the output and the value of lastParent and lastRoot.
     */
    interface OperationId {
        val id: String
    }
}
