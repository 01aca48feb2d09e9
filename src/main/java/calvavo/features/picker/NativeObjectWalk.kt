/*
 * Lazily yields objects reachable from root in breadth-first order, each instance once by
 * identity. Every dequeued value is yielded before its children are queued one level deeper.
 * Children are the elements of collections and arrays, map values but not keys, or the readable
 * non-static fields of other objects. Each child is kept only if NativeObjectCandidate accepts it.
 * The optional counts tallies visited nodes at index 0.
 */
package calvavo.features.picker

import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap

import calvavo.game.ui.GameAccess

/** Breadth-first walk over objects reachable from root, bounded by node count and depth. */
internal fun nativeObjectWalk(
    root: Any,
    nodeLimit: Int,
    counts: IntArray?,
    depthLimit: Int,
): Sequence<Any> = sequence {
    val queue = ArrayDeque<Pair<Any, Int>>()
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    queue.add(root to 0)
    // With nodeLimit 3, the loop ends once three distinct objects have been yielded, even if more
    // are still queued.
    while (queue.isNotEmpty() && seen.size < nodeLimit) {
        val (value, depth) = queue.removeFirst()
        // Identity set: each object is visited once regardless of equals().
        if (!seen.add(value)) continue
        counts?.apply { this[0] += 1 }
        yield(value)
        if (depth >= depthLimit) continue
        if (value is String || value is Number || value is Enum<*>) {
            continue
        }
        when (value) {
            is Collection<*> ->
                value.asSequence().filterNotNull()
            is Map<*, *> ->
                value.values.asSequence().filterNotNull()
            is Array<*> -> value.asSequence().filterNotNull()
            else ->
                GameAccess.getFieldsMatching(value, searchSuperclass = true).asSequence()
                    .filter(NonStaticFieldSlot)
                    .mapNotNull(ReadFieldOrNull(counts, this, value))
        }
            .filter(NativeObjectCandidate)
            .forEach { queue.add(it to depth + 1) }
    }
}
