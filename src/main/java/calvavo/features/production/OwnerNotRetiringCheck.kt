/*
 * Boolean check that is true only while the owner isn't retiring.
 */
package calvavo.features.production

internal class OwnerNotRetiringCheck(
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>
) : () -> Boolean {
    override fun invoke(): Boolean = !owner.retiring
}
