/*
 * Emits cargo item UI diagnostics without repeats. Each entry point builds a signature string and
 * logs only when it differs from the one last stored. Nothing is logged while dumpUiDiagnostics is
 * off, and any logging exception is swallowed. reset clears all three stored states, so the next
 * call of each kind logs again.
 */
package calvavo.diagnostics.ui

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeCargoItems

object CargoItemDiagnostics {
    private var signature: String? = null
    private var skippedReason: String? = null
    private var cleanupSignature: String? = null

    fun cleanup(pending: Int, errors: List<String>) {
        if (!RefitSettings.dumpUiDiagnostics) { cleanupSignature = null; return }
        // Errors are sorted so the same set in any order matches, e.g. 2 pending with [b, a] gives
        // "2|[a, b]".
        val next = "$pending|${errors.sorted()}"
        // A zero-pending success is logged only after a pending state was recorded, and a repeated
        // pending state is skipped.
        if (pending == 0 && cleanupSignature == null || cleanupSignature == next) return
        // Clearing after success keeps later zero-pending calls silent until mounts are pending
        // again.
        cleanupSignature = if (pending == 0) null else next
        runCatching {
            RFDebugLog.diagnostic(
                "cargo_items", "cargo", null, null, "cleanup",
                if (pending == 0) "success" else "failure",
                if (pending == 0) "cleanup_complete" else "cleanup_pending",
                mapOf(
                    "pendingMounts" to pending,
                    "errorTypes" to errors.distinct(),
                    "automaticRetry" to false
                )
            )
        }
    }

    fun skipped(reason: String) {
        if (!RefitSettings.dumpUiDiagnostics || skippedReason == reason) return
        skippedReason = reason
        runCatching { RFDebugLog.event("cargo_items", "tier_skipped", mapOf("reason" to reason)) }
    }

    fun reset() { signature = null; skippedReason = null; cleanupSignature = null }

    fun snapshot(snapshot: NativeCargoItems.Snapshot) {
        // Clearing while disabled makes the first snapshot after re-enabling log at once.
        if (!RefitSettings.dumpUiDiagnostics) { signature = null; return }
        val next = "${snapshot.complete}|${snapshot.reason}|${snapshot.gridCount}|" +
            "${snapshot.items.size}|${snapshot.visited}"
        if (signature == next) return
        signature = next
        runCatching {
            RFDebugLog.event("cargo_items", "discover", mapOf(
                "complete" to snapshot.complete,
                "reason" to snapshot.reason,
                "gridCount" to snapshot.gridCount,
                "itemCount" to snapshot.items.size,
                "visited" to snapshot.visited,
                "access" to "native_children",
                "mutatesUi" to false
            ))
        }
    }
}
