package calvavo.api.ui

/** Slot in one of a card image's four corners. */
public enum class ItemMarkerPosition { IMAGE_TOP_LEFT, IMAGE_TOP_RIGHT, IMAGE_BOTTOM_LEFT, IMAGE_BOTTOM_RIGHT }
