/*
 * Holds a correlation id, accepted only as 1 to 128 characters from A-Z, a-z, 0-9 and _.:-.
 */
package calvavo.api.diagnostics

public class DiagnosticContext(public val correlationId: String) {
    init {
        require(Regex("[A-Za-z0-9_.:-]{1,128}").matches(correlationId)) {
            "invalid_diagnostic_correlation"
        }
    }
}
