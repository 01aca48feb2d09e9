/*
 * Joins a candidate's path, type and child count with colons, and missing keys print as null.
 */
package calvavo.features.production

internal object SignatureFormatter : (Map<String, Any?>) -> CharSequence {
    override fun invoke(candidate: Map<String, Any?>): CharSequence =
        "${candidate["path"]}:${candidate["type"]}:${candidate["childCount"]}"
}
