/*
 * Writes structured diagnostic events for one mod session. Every public call ends in emit, which
 * checks the enable switch, validates labels, snapshots the fields and numbers the event. It then
 * encodes the event and writes it, returning a reference only when the write succeeds. A null
 * enabled means the source is closed; close first sets closing, so only finishing performance
 * samples still pass, and then lets an open performance recorder finish before the output is
 * closed and release runs. Failures during emission are swallowed and reported as a null result.
 */
package calvavo.api.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.function.BooleanSupplier
import calvavo.diagnostics.DiagnosticEncoding
import calvavo.diagnostics.ReliableDiagnosticOutput

/** Structured diagnostic event source for a single mod session. */
public class DiagnosticSource internal constructor(
    public val modId: String,
    enabled: BooleanSupplier?,
    private val output: ReliableDiagnosticOutput,
    private val release: () -> Unit,
) : AutoCloseable {
    /**
     * A random UUID, so each source instance gets its own session id.
     */
    public val session: String = UUID.randomUUID().toString()
    /**
     * Pre-incremented for each event that passes validation, so the first gets 1; a failed write
     * still uses up its number.
     */
    private var sequence = 0L
    /**
     * Null marks the source closed; otherwise it is consulted only for optional events.
     */
    private var enabled: BooleanSupplier? = enabled
    /**
     * Set by close; from then on emit drops everything except finishing samples.
     */
    private var closing = false
    private var performance: PerformanceStatistics? = null
    /**
     * Local time with milliseconds and a numeric zone offset such as +0200.
     */
    private val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    internal fun start(fields: Map<String, Any?>) {
        // Required, so the start event is written even when the supplier reports false.
        emit(true, "session", "application", null, "start", "success", null, fields, null, false)
    }

    @Synchronized
    public fun performance(enabled: BooleanSupplier): PerformanceStatistics {
        check(isOpen) { "diagnostic_source_closed" }
        // A source allows only one performance statistics object over its life, because close
        // clears the field only after closing the source.
        check(performance == null) { "performance_statistics_already_open" }
        return PerformanceStatistics(PerformanceRecorder(this, enabled)).also { performance = it }
    }

    internal val isOpen: Boolean get() = enabled != null && !closing

    @Synchronized
    internal fun performanceSample(panel: String, fields: Map<String, Any?>) {
        // Splits a sample into one event per operation: three operations give three events with
        // chunkIndex 0, 1 and 2 and chunkCount 3, all marked finishing.
        @Suppress("UNCHECKED_CAST")
        val operations = fields["operations"] as Map<String, Any?>
        operations.entries.forEachIndexed { index, (name, data) ->
            emit(
                true,
                "ui_performance",
                panel,
                fields["lifecycle"] as? String,
                "sample",
                "success",
                null,
                fields + mapOf("operations" to mapOf(name to data), "chunkIndex" to index, "chunkCount" to operations.size),
                (fields["correlationId"] as? String)?.let(::DiagnosticContext),
                true,
            )
        }
    }

    /**
     * Optional event, dropped whenever the supplier returns false.
     */
    @Synchronized
    public fun event(
        feature: String,
        panel: String?,
        lifecycle: String?,
        phase: String,
        status: String,
        reason: String?,
        fields: Map<String, *>,
        context: DiagnosticContext?,
    ): DiagnosticEventRef? = emit(false, feature, panel, lifecycle, phase, status, reason, fields, context, false)

    /**
     * Required event with status fixed to failure.
     */
    @Synchronized
    public fun failure(
        feature: String,
        panel: String?,
        lifecycle: String?,
        phase: String,
        reason: String,
        fields: Map<String, *>,
        context: DiagnosticContext?,
    ): DiagnosticEventRef? = emit(true, feature, panel, lifecycle, phase, "failure", reason, fields, context, false)

    @Synchronized
    public fun error(
        feature: String,
        panel: String?,
        lifecycle: String?,
        phase: String,
        reason: String,
        fields: Map<String, *>,
        error: Throwable,
        context: DiagnosticContext?,
    ): DiagnosticEventRef? {
        // Returns before any cause data is built for a closed source.
        if (enabled == null) return null
        return try {
            // When an earlier event already exists for this error, the new event links to it under
            // relatedEvent instead of listing the causes again.
            val existing = Diagnostics.reference(error)
            val enriched = if (existing == null) {
                fields + mapOf("causes" to DiagnosticValues.causes(error))
            } else {
                fields + mapOf(
                    "relatedEvent" to mapOf(
                        "modId" to existing.modId,
                        "session" to existing.session,
                        "seq" to existing.seq,
                    )
                )
            }
            emit(true, feature, panel, lifecycle, phase, "failure", reason, enriched, context, false)?.also {
                // Only the first report attaches a reference, so later reports of the same error
                // can link back to it.
                if (existing == null) error.addSuppressed(DiagnosticFailureReference(it))
            }
        } catch (throwable: Throwable) {
            // Errors here, including from addSuppressed, give null and never reach the caller.
            null
        }
    }

    private fun emit(
        required: Boolean,
        feature: String, panel: String?, lifecycle: String?, phase: String,
        status: String, reason: String?, fields: Map<String, *>, context: DiagnosticContext?, finishing: Boolean,
    ): DiagnosticEventRef? {
        // Read once so the check after the supplier call can detect a change.
        val snapshot = enabled ?: return null
        // Finishing samples pass while closing so the recorder can flush before the output shuts.
        if (closing && !finishing) return null
        return try {
            if (!required && !snapshot.asBoolean) return null
            // If the supplier call closed the source, enabled no longer matches and the event is
            // dropped.
            if (enabled !== snapshot) return null
            // A failed require is caught below and turns into null, so a bad status or label
            // longer than 192 characters writes nothing.
            require(status in setOf("success", "skipped", "fallback", "failure"))
            require(feature.isNotBlank() && phase.isNotBlank())
            require(listOfNotNull(feature, panel, lifecycle, phase, reason).all { it.length <= 192 })
            @Suppress("UNCHECKED_CAST")
            val values = DiagnosticValues.snapshot(fields) as Map<String, Any?>
            val reference = DiagnosticEventRef(modId, session, ++sequence)
            // linkedMapOf keeps the keys in this fixed order in the encoded output.
            val encoded = DiagnosticEncoding.encode(
                linkedMapOf(
                    "schema" to 2,
                    "modId" to modId,
                    "session" to session,
                    "seq" to reference.seq,
                    "time" to timestamp.format(Date()),
                    "correlationId" to context?.correlationId,
                    "feature" to DiagnosticValues.text(feature),
                    "panel" to panel?.let(DiagnosticValues::text),
                    "lifecycle" to lifecycle?.let(DiagnosticValues::text),
                    "phase" to DiagnosticValues.text(phase),
                    "status" to status,
                    "reason" to reason?.let(DiagnosticValues::text),
                    "fields" to values,
                )
            )
            if (output.write(encoded)) reference else null
        } catch (throwable: Throwable) {
            null
        }
    }

    @Synchronized
    override fun close() {
        if (enabled == null || closing) return
        // Runs before any state changes, so if it throws the source stays open.
        performance?.checkThread()
        closing = true
        // Takes the monitor itself because the recorder may run it later, outside this call.
        val finish = java.lang.Runnable {
            synchronized(this) {
                enabled = null
                performance = null
                output.close()
                release()
            }
        }
        val current = performance
        // With a recorder open, closeSource decides when finish runs; otherwise the source closes
        // at once.
        if (current != null) current.closeSource(finish) else finish.run()
    }
}
