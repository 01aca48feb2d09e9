/*
 * Sorts a raw weapon tag into a display annotation. A known functional tag gets a text key. A tag
 * matching the classification rules is grouped as internal classification, and anything else is a
 * plain tag. The lookups run on a lowercased copy, so matching ignores case, while the annotation
 * keeps the raw spelling.
 */
package calvavo.features.details

import java.util.Locale

internal object WeaponTagDescriptions {
    /**
     * Functional tags take precedence: a tag found here is never treated as a classification, even
     * if it matches one of the later rules.
     */
    private val functional =
        mapOf(
            "no_autofit" to "details.tag.noAutofit",
            "no_drop" to "details.tag.noDrop",
            "no_drop_salvage" to "details.tag.noDropSalvage",
            "no_sell" to "details.tag.noSell",
            "no_buy" to "details.tag.noBuy",
            "no_dealer" to "details.tag.noDealer",
            "dealer" to "details.tag.dealer",
            "restricted" to "details.tag.restricted",
            "no_bp_drop" to "details.tag.noBpDrop",
            "codex_unlockable" to "details.tag.codexUnlockable",
            "codex_require_related" to "details.tag.codexRequireRelated",
            "show_in_codex" to "details.tag.showInCodex",
            "hide_in_codex" to "details.tag.hideInCodex",
            "no_standard_data" to "details.tag.noStandardData",
            "fixed_range" to "details.tag.fixedRange",
            "fires_one_burst" to "details.tag.firesOneBurst",
            "damage_soft_flux" to "details.tag.damageSoftFlux",
            "damage_special" to "details.tag.damageSpecial",
            "sr" to "details.tag.shortRangeAutofit",
            "lr" to "details.tag.longRangeAutofit",
        )

    /**
     * Exact names that count as classification without needing the regex or the suffix rule.
     */
    private val namedClassification =
        setOf(
            "base_bp",
            "rare_bp",
            "lowtech_bp",
            "midline_bp",
            "hightech_bp",
            "missile_bp",
            "remnant",
            "omega",
            "ind",
            "merc",
            "pirate",
            "pirates",
            "threat",
            "monster",
            "dweller",
            "fragment",
            "fragment_glow",
            "lidar",
            "nova",
        )

    /**
     * Requires an underscore or digit right after the prefix, so "kinetic_3" and "pd1" match but
     * "energyx" does not.
     */
    private val scoredClassification =
        Regex("""^(kinetic|he|energy|pd|beam|missile|rocket|strike|utility|reload|substrate|swarm)[_0-9].*$""")

    fun describe(raw: String): DetailAnnotation {
        // Root locale keeps lowercasing independent of the user's language settings.
        val tag = raw.lowercase(Locale.ROOT)
        val key = functional[tag]
        // For example, "Custom_BP" becomes "custom_bp", has no functional key, and is caught by
        // the suffix rule, so it is classified.
        val classification =
            key == null && (
                tag in namedClassification ||
                    scoredClassification.matches(tag) ||
                    tag.endsWith("_bp")
            )
        // An unmatched tag still yields an annotation with a null text key in the TAG group, so
        // the input is never dropped.
        return DetailAnnotation(
            rawName = raw,
            descriptionKey = key,
            group =
                if (classification) {
                    DetailAnnotationGroup.INTERNAL_CLASSIFICATION
                } else {
                    DetailAnnotationGroup.TAG
                },
        )
    }
}
