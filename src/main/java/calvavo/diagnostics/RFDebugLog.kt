/*
 * Keeps one diagnostic log for the mod, writing each event as a single encoded line to a file in
 * the working directory, or to the game logger when that file is unavailable. `initialize` starts
 * a new session: it closes the previous output, resets the sequence counter and the lifecycle ids,
 * opens the file and records an environment snapshot. Every public entry point is synchronized and
 * funnels into `write`, which stamps each line with the schema, session, increasing sequence
 * number and time. Callers get back a `DiagnosticEventRef` only when the output accepted the line.
 */
package calvavo.diagnostics

import com.fs.starfarer.api.Global
import calvavo.BuildIdentity
import calvavo.api.diagnostics.DiagnosticContext
import calvavo.api.diagnostics.DiagnosticEventRef
import calvavo.api.diagnostics.DiagnosticFailureReference
import calvavo.api.diagnostics.DiagnosticValues
import calvavo.api.diagnostics.Diagnostics
import calvavo.configuration.RefitSettings
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.WeakHashMap

/**
 * Writes a schema-versioned JSONL diagnostic log beside the stock Starsector log.
 */
object RFDebugLog {
    private const val SCHEMA_VERSION = 2
    private const val FILE_NAME = "calvavo.log"
    /**
     * `SimpleDateFormat` is not thread-safe; both formatters are only used inside synchronized
     * methods.
     */
    private val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private val sessionFormat = SimpleDateFormat("yyyyMMdd-HHmmss")
    /**
     * Weak keys let panel owners be garbage-collected while alive owners keep a stable lifecycle
     * id.
     */
    private val lifecycles = WeakHashMap<Any, String>()
    /**
     * Holds the last number handed out per normalized panel name, so ids count up within a
     * session.
     */
    private val lifecycleCounters = LinkedHashMap<String, Int>()
    /**
     * This sentinel marks that `initialize` has not yet run, and `componentFailure` checks for it.
     */
    private var session = "not-initialized"
    private var sequence = 0L
    /**
     * Before `initialize` there is no writer, so lines are sent to the game logger as warnings.
     */
    private var output = loggerOutput(null)

    private fun loggerOutput(writer: PrintWriter?): ReliableDiagnosticOutput =
        ReliableDiagnosticOutput(
            writer,
            { line -> Global.getLogger(RFDebugLog::class.java).warn("[CalvaVo JSONL] $line") },
            { error -> Global.getLogger(RFDebugLog::class.java).error("Could not append $FILE_NAME; continuing with starsector.log", error) }
        )

    @Synchronized
    fun initialize() {
        // Closing the old output first releases the previous file before the same file name is
        // reopened.
        output.close()
        session = sessionFormat.format(Date())
        sequence = 0L
        lifecycles.clear()
        lifecycleCounters.clear()
        // This `PrintWriter` constructor creates or truncates the file. On failure the writer is
        // null, and output keeps going to the game logger.
        val writer = try {
            PrintWriter(FILE_NAME, "UTF-8")
        } catch (error: Exception) {
            // The logger call is wrapped in `runCatching`, so a logging failure cannot abort
            // initialization.
            runCatching { Global.getLogger(RFDebugLog::class.java).error("Could not create $FILE_NAME; continuing with starsector.log", error) }
            null
        }
        output = loggerOutput(writer)
        write(
            "session", "application", null, "start", "success", null,
            linkedMapOf(
                "java" to System.getProperty("java.version"),
                "vendor" to System.getProperty("java.vendor"),
                "gameVersion" to runCatching { Global.getSettings().versionString }.getOrDefault("unknown"),
                "screen" to linkedMapOf(
                    "logicalWidth" to runCatching { Global.getSettings().screenWidth }.getOrNull(),
                    "logicalHeight" to runCatching { Global.getSettings().screenHeight }.getOrNull(),
                    "pixelWidth" to runCatching { Global.getSettings().screenWidthPixels }.getOrNull(),
                    "pixelHeight" to runCatching { Global.getSettings().screenHeightPixels }.getOrNull(),
                    "uiScale" to runCatching { Global.getSettings().screenScaleMult }.getOrNull()
                ),
                "build" to BuildIdentity.fields(),
                "kotlinRuntime" to KotlinRuntimeDiagnostics.snapshot(),
                "mods" to Global.getSettings().modManager.enabledModsCopy.map { "${it.id}-${it.version}" }
            )
        )
    }

    @Synchronized
    fun lifecycle(owner: Any, panel: String): String =
        lifecycles.getOrPut(owner) {
            // For example, " Refit " and "refit" both normalize to "refit". The first owner gets
            // "refit-1", a second owner gets "refit-2", and a repeat call for the first owner
            // returns "refit-1" from the map. A blank panel becomes "unknown".
            val normalized = panel.trim().lowercase(Locale.ROOT).ifBlank { "unknown" }
            val next = (lifecycleCounters[normalized] ?: 0) + 1
            lifecycleCounters[normalized] = next
            "$normalized-$next"
        }

    @Synchronized
    fun diagnostic(
        feature: String,
        panel: String?,
        lifecycle: String?,
        target: String?,
        phase: String,
        status: String,
        reason: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        context: DiagnosticContext? = null
    ) {
        if (!diagnosticEnabled(feature)) return
        // `target` goes first in the map, but a "target" key inside `fields` replaces it, because
        // the right-hand map wins in `+`.
        val payload = if (target == null) fields else linkedMapOf<String, Any?>("target" to target) + fields
        write(feature, panel, lifecycle, phase, status, reason, payload, context = context)
    }

    /** Records at most one failure event per throwable, reusing a reference already attached to it. */
    @Synchronized
    internal fun componentFailure(
        feature: String,
        panel: String,
        lifecycle: String,
        error: Throwable,
        context: DiagnosticContext?
    ): DiagnosticEventRef? = runCatching {
        // A throwable that already carries a reference returns that reference without writing, so
        // nested handlers report one event.
        Diagnostics.reference(error)?.let { return@runCatching it }
        // Before `initialize` nothing is written, and the result is null.
        if (session == "not-initialized") return@runCatching null
        // `also` runs only when `write` returns a reference. It attaches that reference to the
        // error as a suppressed throwable, which the reuse check above relies on.
        write(
            feature, panel, lifecycle, "exception", "failure", "component_failed",
            mapOf("causes" to DiagnosticValues.causes(error)), context = context
        )?.also { error.addSuppressed(DiagnosticFailureReference(it)) }
    }.getOrNull()

    /**
     * Only these two feature names have their own settings; every other feature follows
     * `dumpUiDiagnostics`.
     */
    internal fun diagnosticEnabled(feature: String): Boolean = when (feature) {
        "ui_performance" -> RefitSettings.performanceStatistics
        "target-test" -> RefitSettings.targetTestDiagnostics
        else -> RefitSettings.dumpUiDiagnostics
    }

    @Synchronized
    fun event(category: String, event: String, fields: Map<String, Any?> = emptyMap()) {
        // Only target-test events are gated here; every other category is written unconditionally.
        if (category == "target-test" && !diagnosticEnabled(category)) return
        // "fail" or "error" is checked first, so "skipFailed" maps to "failure", "fallbackUsed" to
        // "fallback" and "loaded" to "success".
        val status = when {
            event.contains("fail", ignoreCase = true) || event.contains("error", ignoreCase = true) -> "failure"
            event.contains("fallback", ignoreCase = true) || event.contains("skip", ignoreCase = true) -> "fallback"
            else -> "success"
        }
        // The panel, lifecycle and reason entries are lifted into the top-level columns, and the
        // full map is still logged under "fields".
        write(category, fields["panel"]?.toString(), fields["lifecycle"]?.toString(), event, status, fields["reason"]?.toString(), fields)
    }

    @Synchronized
    fun info(message: String): DiagnosticEventRef? =
        write("system", null, null, "message", "success", null, linkedMapOf("message" to message))

    @Synchronized
    fun error(message: String, error: Throwable) {
        write(
            "system", null, null, "exception", "failure", "exception",
            linkedMapOf(
                "message" to DiagnosticValues.text(message),
                "causes" to DiagnosticValues.causes(error)
            )
        )
    }

    private fun write(
        feature: String,
        panel: String?,
        lifecycle: String?,
        phase: String,
        status: String,
        reason: String?,
        fields: Map<String, Any?>,
        modId: String = "calvavo",
        context: DiagnosticContext? = null
    ): DiagnosticEventRef? {
        val session = session
        // The sequence advances even when the line is later rejected, so gaps in "seq" can reflect
        // lines that were not written.
        sequence += 1
        val ref = DiagnosticEventRef(modId, session, sequence)
        val line = DiagnosticEncoding.encode(
            linkedMapOf(
                "schema" to SCHEMA_VERSION,
                "modId" to modId,
                "session" to this.session,
                "seq" to ref.seq,
                "correlationId" to context?.correlationId,
                "time" to timestamp.format(Date()),
                "feature" to feature,
                "panel" to panel,
                "lifecycle" to lifecycle,
                "phase" to phase,
                "status" to status,
                "reason" to reason,
                "fields" to fields
            )
        )
        // `output.write` returns false when the line was not accepted, and the null return lets
        // callers avoid attaching a reference to an event that was never logged.
        return ref.takeIf { output.write(line) }
    }
}
