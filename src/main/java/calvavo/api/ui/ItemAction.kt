package calvavo.api.ui

/** An action on a dataset item, with its revision and the modifier keys held. */
class ItemAction(val key: String, val datasetId: String, val revision: Long, val kind: ItemActionKind, val shift: Boolean, val ctrl: Boolean, val alt: Boolean)
