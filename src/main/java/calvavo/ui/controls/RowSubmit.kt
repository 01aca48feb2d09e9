/*
 * Row action submitter that passes each action to owner.submit along with this body's token and a
 * KnownQualifiedCheck.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentPreparation
import calvavo.sources.HullModSourceView

internal class RowSubmit(
    private val owner: ModSourceTree, private val token: Any, private val context: UiContentPreparation,
    private val mountedView: HullModSourceView, private val mountedQuery: String,
    private val knownMods: Map<String, String>, private val knownDesigns: Map<String, List<String>>,
    private val knownDesignNames: Map<String, String>,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        owner.submit(
            token,
            action,
            KnownQualifiedCheck(
                context, owner, mountedView, mountedQuery, knownMods,
                knownDesigns, knownDesignNames,
            ),
        )
    }
}
