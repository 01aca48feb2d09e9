/*
 * Wraps a compiled layout plan for read-only queries. keys() returns an unmodifiable view, and an
 * unknown key reports null bounds and is not visible.
 */
package calvavo.api.ui

import java.util.Collections

import calvavo.ui.layout.UiTreePlan

/** Opaque compiled layout that performs no UI mutation. */
class UiTreeMeasurement internal constructor(internal val plan: UiTreePlan) {
    fun revision(): Long = plan.revision

    fun keys(): Set<String> = Collections.unmodifiableSet(plan.byKey.keys)

    fun bounds(key: String): UiNodeBounds? = plan.byKey[key]?.bounds

    fun isVisible(key: String): Boolean = plan.byKey[key]?.visible == true
}
