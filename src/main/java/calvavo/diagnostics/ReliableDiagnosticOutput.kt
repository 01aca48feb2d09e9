/*
 * Writes diagnostic lines to a primary sink and switches to a fallback for good after the
 * primary's first failure. The primary is an append function plus a finish function, or is built
 * from a PrintWriter whose error flag becomes an exception. write reports whether any sink
 * accepted the line, and close drops the primary.
 */
package calvavo.diagnostics

import java.io.IOException
import java.io.PrintWriter

class ReliableDiagnosticOutput(
    private var append: ((String) -> Unit)?,
    private var finish: (() -> Unit)?,
    private val fallback: (String) -> Unit,
    private val failed: (Throwable) -> Unit
) {
    constructor(
        writer: PrintWriter?,
        fallback: (String) -> Unit,
        failed: (Throwable) -> Unit
    ) : this(
        writer?.let { target ->
            { line: String ->
                target.println(line)
                // PrintWriter does not throw on I/O errors, so this check is what sends a failed
                // write into the failover in write.
                if (target.checkError()) throw IOException("Diagnostic writer reported an I/O error")
            }
        },
        writer?.let { target -> { target.close() } },
        fallback,
        failed
    )

    fun write(line: String): Boolean {
        append?.let { writer ->
            val error = runCatching { writer(line) }.exceptionOrNull()
            if (error == null) return true
            // The primary sink failed: drop and close it, report once, then use the fallback from now on.
            append = null
            runCatching { finish?.invoke() }
            finish = null
            runCatching { failed(error) }
        }
        // This runs both when there never was a primary and after it failed.
        return runCatching { fallback(line) }.isSuccess
    }

    fun close() {
        append = null
        runCatching { finish?.invoke() }
        finish = null
    }
}
