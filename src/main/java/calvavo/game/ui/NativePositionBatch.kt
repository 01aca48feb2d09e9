/*
 * Sets the suspend-recompute flag on native positions while a block runs, then clears it and
 * re-applies each position's size. Only positions this call suspended are restored. Cleanup
 * failures are thrown if the block succeeded, and are otherwise attached to the block's error.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.PositionAPI
import java.util.Collections
import java.util.IdentityHashMap

/** Suspends layout recomputation of native positions while one block runs. */
internal object NativePositionBatch {
    /** Suppressed flags are restored and every position is laid out again before an exit. */
    fun <T> run(positions: List<PositionAPI>, block: () -> T): T {
        // Identity set, so a position listed twice is owned and restored once.
        val seen =
            Collections.newSetFromMap(IdentityHashMap<PositionAPI, Boolean>())
        val owned = ArrayList<PositionAPI>()
        var primaryFailure: Throwable? = null
        try {
            try {
                // Only positions that are not already suspended are owned and restored here.
                positions.filter { seen.add(it) }.forEach { position ->
                    if (!position.isSuspendRecompute) {
                        owned += position
                        position.isSuspendRecompute = true
                    }
                }
                return block()
            } catch (error: Throwable) {
                primaryFailure = error
                throw error
            }
        } finally {
            var failure: Throwable? = null
            // Keep the first cleanup failure while still restoring every owned position.
            for (position in owned.asReversed()) {
                runCatching { position.isSuspendRecompute = false }
                    .exceptionOrNull()?.let { if (failure == null) failure = it }
            }
            for (position in owned) {
                // Setting the size to its current width and height is the step that lays each
                // position out again.
                runCatching { position.setSize(position.width, position.height) }
                    .exceptionOrNull()?.let { if (failure == null) failure = it }
            }
            failure?.let { cleanupFailure ->
                val primary = primaryFailure
                // A throw here also replaces the block's return value.
                if (primary == null) throw cleanupFailure
                if (primary !== cleanupFailure) primary.addSuppressed(cleanupFailure)
            }
        }
    }
}
