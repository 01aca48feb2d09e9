/*
 * Lease for a prepared hull-mod heading, whose only real work is at publication.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.style.UiColorStyle

internal class HullModHeadingContentLease(
    context: UiContentPreparation,
    private val committedHeadingStyle: Ref.ObjectRef<UiColorStyle>,
    private val preparedStyle: UiColorStyle,
) : UiContentLease {

    /**
     * Fixed once from the preparation budget.
     */
    override val contentHeight: Float = context.budget.height

    override fun published() {
        // The shared style changes only here, so an unpublished lease leaves the committed style
        // as it was.
        committedHeadingStyle.element = preparedStyle
    }

    /**
     * The lease holds no resources, so these hooks do nothing.
     */
    override fun deactivate() {
    }

    override fun reactivate() {
    }

    override fun close() {
    }
}
