/*
 * Names one written event by mod, session and sequence number; only this module constructs it.
 */
package calvavo.api.diagnostics

public class DiagnosticEventRef internal constructor(
    public val modId: String,
    public val session: String,
    public val seq: Long,
)
