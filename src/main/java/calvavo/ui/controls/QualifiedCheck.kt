/*
 * Predicate that holds a body's preparation context, mounted view, query and known mod and design
 * maps, and evaluates bodyContentQualified over them on every call, just as KnownQualifiedCheck
 * does.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentPreparation
import calvavo.sources.HullModSourceView

internal class QualifiedCheck(
    private val context: UiContentPreparation, private val owner: ModSourceTree,
    private val mountedView: HullModSourceView, private val mountedQuery: String,
    private val knownMods: Map<String, String>, private val knownDesigns: Map<String, List<String>>,
    private val knownDesignNames: Map<String, String>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        ModSourceTree.bodyContentQualified(
            context, owner, mountedView, mountedQuery, knownMods, knownDesigns, knownDesignNames,
        )
}
