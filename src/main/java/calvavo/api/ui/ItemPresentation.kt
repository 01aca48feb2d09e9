package calvavo.api.ui

/** Measures and prepares one visual item for a given width. */
@RefitUiExperimental
public interface ItemPresentation {
    /** Measures the item laid out at the given width. */
    public fun measure(item: ItemCard, width: Float): ItemPresentationMeasure

    /** Prepares the item's content using the result of [measure]. */
    public fun prepare(
        context: UiContentPreparation,
        item: ItemCard,
        measured: ItemPresentationMeasure,
    ): ItemPresentationLease
}
