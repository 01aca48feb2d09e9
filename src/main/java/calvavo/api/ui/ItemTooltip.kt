/*
 * Carries tooltip content with a positive, finite width and a non-negative revision, both checked
 * when built.
 */
package calvavo.api.ui

class ItemTooltip @JvmOverloads constructor(
    val content: ItemTooltipContent?,
    val preferredWidth: Float = 500f,
    val revision: Long = 0L
) {
    init {
        require(
            preferredWidth.isFinite() && preferredWidth > 0f && revision >= 0L
        )
    }

    /**
     * Content matches only by identity, so a new lambda counts as a change.
     */
    internal fun same(other: ItemTooltip?): Boolean =
        other != null && content === other.content &&
            preferredWidth == other.preferredWidth &&
            revision == other.revision
}
