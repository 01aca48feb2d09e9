/*
 * Yields, as a sequence, the native objects NativeEquipmentContext.findNativeObjects finds under a
 * parent.
 */
package calvavo.features.picker

internal object InstalledWeaponChildren : (Any) -> Sequence<Any> {
    override fun invoke(parent: Any): Sequence<Any> {
        return NativeEquipmentContext.findNativeObjects(parent, 4, 320).asSequence()
    }
}
