/*
 * Builds a distinct mod list from specs. Specs without a valid id are dropped, a later spec wins
 * for a repeated id, and the result is sorted by lowercased name, then id.
 */
package calvavo.sources

object SourceClassification {
    data class Spec(val sourceModId: String?, val sourceModName: String?)

    fun mods(specs: List<Spec>): List<ModSource> = specs.mapNotNull { spec -> ModSource.id(spec.sourceModId)?.let { it to ModSource.name(it, spec.sourceModName) } }.toMap().map { ModSource(it.key, it.value) }.sortedWith(compareBy<ModSource> { it.name.lowercase() }.thenBy { it.id })
}
