/*
 * Defers building source content. The snapshot is fixed at construction, and buildSource is called
 * again with that same snapshot on every invocation.
 */
package calvavo.features.production

/** Builds source content from the captured snapshot when invoked. */
internal class SourceContentBuilder(
    private val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content,
    private val sources: ProductionOrderSourceTags.Snapshot
) : () -> ProductionOrderSourceView.Content {
    override fun invoke(): ProductionOrderSourceView.Content {
        return buildSource(sources)
    }
}
