/*
 * Callback interface told which option id was selected, with a revision.
 */
package calvavo.api.ui

/** Receives selections from a mounted choice control. */
interface ChoiceOwner : UiContentOwner {
    override fun isContentActive(): Boolean
    fun selected(id: String, revision: Long)
}
