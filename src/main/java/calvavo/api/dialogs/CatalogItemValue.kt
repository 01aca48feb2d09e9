package calvavo.api.dialogs

/** Value mode of a catalog item. */
enum class CatalogItemValue { DEFAULT, CREDITS, NONE }
