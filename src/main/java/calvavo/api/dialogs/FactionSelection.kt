/*
 * Result value holding the chosen faction id, or null.
 */
package calvavo.api.dialogs

class FactionSelection(val id: String?)
