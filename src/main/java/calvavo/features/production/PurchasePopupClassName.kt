/*
 * Maps any object to its runtime JVM class name, as a reusable function.
 */
package calvavo.features.production

private object PurchasePopupClassName : (Any) -> String { override fun invoke(it: Any) = it.javaClass.name }
