/*
 * Exception that carries an event reference, with suppression and stack-trace capture both turned
 * off.
 */
package calvavo.api.diagnostics

public class DiagnosticFailureReference(
    public val event: DiagnosticEventRef,
) : RuntimeException("diagnostic_event_reference", null, false, false)
