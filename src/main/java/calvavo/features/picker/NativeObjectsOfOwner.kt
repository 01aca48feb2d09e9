/*
 * Calls findNativeObjects on an owner with depth 3 and limit 96, returning the results as a
 * sequence.
 */
package calvavo.features.picker

import kotlin.sequences.Sequence

private object NativeObjectsOfOwner : (Any) -> Sequence<Any> {
    override fun invoke(owner: Any): Sequence<Any> =
        NativeEquipmentContext.findNativeObjects(owner, maxDepth = 3, maxNodes = 96).asSequence()
}
