/*
 * Declares prepared item content that can be presented in a visual state.
 */
package calvavo.api.ui

/** Prepared content of one item. */
@RefitUiExperimental
public interface ItemPresentationLease : UiContentLease {
    public fun present(state: ItemVisualState)
}
