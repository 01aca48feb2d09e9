/*
 * Unit callback that restores the held table width lease.
 */
package calvavo.features.production

internal class ProductionOrderUIAttachRestoreWidth(
    private val lease: ProductionOrderTableWidth
) : () -> Unit {
    override fun invoke() {
        lease.restore()
    }
}
