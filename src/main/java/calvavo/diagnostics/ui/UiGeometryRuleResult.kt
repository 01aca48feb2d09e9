/*
 * Holds one rule's outcome for a target; emit deduplicates on target, rule and signature.
 */
package calvavo.diagnostics.ui

data class UiGeometryRuleResult(
    val target: String,
    val rule: String,
    val relatedTarget: String? = null,
    val status: String,
    val reason: String? = null,
    val violations: List<String> = emptyList(),
    val signature: String
)
