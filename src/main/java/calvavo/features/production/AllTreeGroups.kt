/*
 * Builds the tree groups from the snapshot by dropping fixed groups and splitting each design
 * group into branches from SourceCatalogs.designBranches. Other groups pass through unchanged and
 * keep their order. A branch "x" of parent "designs" gets the id "designs:mod:x" and keeps the
 * parent's role. Its id is recorded in designParents as pointing to "designs", overwriting any
 * earlier mapping for that id.
 */
package calvavo.features.production

import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.sources.SourceCatalogs

internal class AllTreeGroups(
    private val sources: Snapshot,
    private val fixedGroups: List<Group>,
    private val designGroups: List<Group>,
    private val modCandidates: ProductionOrderSearch.ModCandidates,
    private val designParents: MutableMap<String, String>
) : () -> List<Group> {
    override fun invoke(): List<Group> {
            return sources.groups.filterNot { it in fixedGroups }.flatMap { group ->
                if (group !in designGroups) return@flatMap listOf(group)
                SourceCatalogs.designBranches(group.entries, modCandidates.designs).map { branch ->
                    Group(
                        group.id + ":mod:" + branch.id,
                        branch.label,
                        branch.entries,
                        group.role
                    ).also { designParents[it.id] = group.id }
                }
            }
        }
}
