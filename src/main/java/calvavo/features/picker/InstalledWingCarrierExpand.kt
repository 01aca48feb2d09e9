/*
 * Turns one value into a lazy sequence over the objects NativeEquipmentContext.findNativeObjects
 * returns for it, called with 4 and 320.
 */
package calvavo.features.picker

/** Find native objects reachable from a value. */
internal object InstalledWingCarrierExpand : (Any) -> Sequence<Any> {
    override fun invoke(value: Any): Sequence<Any> {
        return NativeEquipmentContext.findNativeObjects(value, 4, 320).asSequence()
    }
}
