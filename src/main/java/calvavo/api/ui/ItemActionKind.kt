/*
 * The kinds of action that an ItemAction can carry.
 */
package calvavo.api.ui

enum class ItemActionKind { ACTIVATE, SECONDARY, COLUMN_ACTIVATE }
