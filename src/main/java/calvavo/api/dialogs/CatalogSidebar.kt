/*
 * Says on which side the catalog sidebar is shown, or whether the configured side is used.
 */
package calvavo.api.dialogs

enum class CatalogSidebar {
    CONFIGURED,
    LEFT,
    RIGHT,
}
