/*
 * Maps a source catalog entry to its label, returned unchanged.
 */
package calvavo.features.production

import calvavo.sources.SourceCatalogs

private object TreeGroupLabel : (SourceCatalogs.Entry) -> String {
    override fun invoke(it: SourceCatalogs.Entry): String = it.label
}
