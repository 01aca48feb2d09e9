/*
 * Enum of the value kinds for ship items, with NONE as an explicit choice.
 */
package calvavo.api.dialogs

enum class ShipItemValue { DEPLOYMENT_POINTS, CREDITS, NONE }
