/*
 * Opens per-mod JSONL diagnostic sources. `open` validates the id, snapshots the build metadata
 * and resolves `<modId>.log` directly under the working directory, refusing any path that resolves
 * elsewhere. It then claims the id in the shared `active` set and wraps a locked file channel, or
 * a logger-only fallback, in `ReliableDiagnosticOutput`. A source's close callback releases the id
 * under the same monitor `open` holds, so the id can be reopened afterwards. `reference` pulls an
 * event reference out of an exception's suppressed list.
 */
package calvavo.api.diagnostics

import com.fs.starfarer.api.Global
import calvavo.diagnostics.ReliableDiagnosticOutput
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.BooleanSupplier

/** Public host registry of open diagnostic sources, keyed by mod id. */
object Diagnostics {
    private val active = mutableSetOf<String>()

    @JvmStatic val apiVersion: Int = 2
    @JvmStatic fun supports(capability: String): Boolean = capability in setOf(
        "independent-source-log",
        "structured-errors",
        "explicit-ui-correlation",
        "event-references",
        "performance-statistics",
    )

    /** Opens one exclusive JSONL source per mod id; falls back to the logger if the file can't be locked. */
    @Synchronized
    @JvmStatic
    fun open(
        modId: String,
        enabled: BooleanSupplier,
        producerBuild: Map<String, *>,
        dependencies: Map<String, *>,
    ): DiagnosticSource {
        // The id must start with a lowercase letter or digit and be at most 96 characters, with no
        // "..", no trailing dot, and not the host id. Its part before the first dot can't be a
        // reserved Windows device name, so "nul.x" fails.
        require(Regex("[a-z0-9][a-z0-9_.-]{0,95}").matches(modId) && ".." !in modId &&
            !modId.endsWith('.') && modId != "calvavo" &&
            !Regex("con|prn|aux|nul|com[1-9]|lpt[1-9]").matches(modId.substringBefore('.'))
        ) { "invalid_diagnostic_source" }
        @Suppress("UNCHECKED_CAST")
        val build = DiagnosticValues.snapshot(mapOf("producerBuild" to producerBuild, "dependencies" to dependencies)) as Map<String, Any?>
        val root = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize()
        // A working directory reached through a symbolic link fails here.
        require(root.toRealPath() == root) { "diagnostic_log_root_redirected" }
        val path = root.resolve("$modId.log")
        val existing = try { path.toRealPath() } catch (_: NoSuchFileException) { null }
        // An existing file whose real path differs from the requested one is a link and is
        // rejected; a missing file is accepted.
        existing?.takeIf { it != path } ?.let { throw IllegalArgumentException("diagnostic_log_redirected") }
        // A duplicate id fails before any file is opened.
        check(active.add(modId)) { "diagnostic_source_already_open" }
        try {
            val source = DiagnosticSource(
                modId, enabled, openOutput(path, modId),
            ) { synchronized(this) { active.remove(modId) } }
            source.start(build); return source
        } catch (error: Throwable) { active.remove(modId); throw error }
    }

    private fun openOutput(path: Path, modId: String): ReliableDiagnosticOutput {
        fun warn(message: String) = Global.getLogger(Diagnostics::class.java).warn("[$modId JSONL] $message")
        // Kept outside so a channel opened before a later failure can still be closed.
        var pending: FileChannel? = null
        val channel = runCatching {
            FileChannel.open(
                path,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS,
            ).also { current ->
                pending = current
                // Locks one byte at `Long.MAX_VALUE - 1`, far past any written data, so the lock
                // marks ownership without blocking writes. A null result fails the open.
                checkNotNull(current.tryLock(Long.MAX_VALUE - 1, 1, false)) { "diagnostic_log_in_use" }
                val host = path.parent.resolve("calvavo.log")
                try {
                    FileChannel.open(
                        host, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS,
                    ).use { it.tryLock(Long.MAX_VALUE - 1, 1, false)?.release() ?: throw IllegalStateException("diagnostic_host_identity_unavailable") }
                } catch (_: java.nio.file.NoSuchFileException) {
                }
                // Truncation runs only after both lock checks, so a file held elsewhere keeps its
                // contents.
                current.truncate(0)
            }
        }.getOrElse { error ->
            runCatching { pending?.close() }
            runCatching {
                Global.getLogger(Diagnostics::class.java).error(
                    "Diagnostic file unavailable for $modId; using logger (${error.javaClass.simpleName})",
                )
            }
            // A null channel leaves the output with no file writer or closer.
            null
        }
        return ReliableDiagnosticOutput(
            channel?.let { file ->
                { line: String ->
                    val buffer = ByteBuffer.wrap((line + '\n').toByteArray(Charsets.UTF_8))
                    // `FileChannel.write` may write only part of the buffer, so the loop repeats
                    // until it is drained.
                    while (buffer.hasRemaining()) file.write(buffer)
                }
            },
            channel?.let { file -> { file.close() } },
            ::warn,
        ) { Global.getLogger(Diagnostics::class.java).error("Diagnostic output failed for $modId; using logger (${it.javaClass.simpleName})") }
    }

    /** Finds the first failure reference among suppressed exceptions along a bounded cause chain. */
    @JvmStatic
    fun reference(error: Throwable): DiagnosticEventRef? = runCatching {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var cause: Throwable? = error
        // The identity set stops cycles, and the walk covers at most 8 throwables, checking up to
        // 80 suppressed entries on each.
        while (cause != null && seen.size < 8 && seen.add(cause)) {
            // The `return` exits the whole `runCatching` block with the first match.
            cause.suppressed.take(80).filterIsInstance<DiagnosticFailureReference>().firstOrNull() ?.let { return it.event }
            cause = cause.cause
        }
        null
    }.getOrNull()
}
