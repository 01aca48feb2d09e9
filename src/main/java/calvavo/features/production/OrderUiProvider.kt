/*
 * Supplies the ProductionOrderUI object as a function with no arguments.
 */
package calvavo.features.production

private object OrderUiProvider : () -> ProductionOrderUI { override fun invoke() = ProductionOrderUI }
