/*
 * Tracks a press-and-hold on one target id that completes once the amounts passed to advance add
 * up to duration while the same id stays hovered and permitted. Leaving the target, losing
 * permission, cancel, release or close all reset progress.
 */
package calvavo.ui.input

import kotlin.math.abs

internal class HoldKeyGesture(private val duration: Float) {
    var target: String? = null
        private set
    var progress = 0f
        private set
    var pressed = false
        private set
    var unknown = false
        private set
    private var spent = false
    private var closed = false

    init { require(duration.isFinite() && duration > 0f) }

    /**
     * cancel clears target, so a cancelled hold never counts as completed.
     */
    val completed: Boolean get() = spent && target != null

    fun press(id: String): Boolean {
        // A held press is refused unless unknown input broke it.
        if (closed || pressed && !unknown) return false
        require(id.isNotBlank())
        pressed = true
        unknown = false
        spent = false
        target = id
        progress = 0f
        return true
    }

    fun cancel() {
        target = null
        progress = 0f
        spent = true
    }

    fun unknownInput() {
        cancel()
        unknown = true
    }

    fun release() {
        pressed = false
        unknown = false
        cancel()
    }

    fun close() {
        closed = true
        release()
    }

    fun advance(hover: String?, permitted: Boolean, amount: Float): String? {
        val id = target ?: return null
        if (!permitted || hover != id) {
            cancel()
            return null
        }
        if (spent || !amount.isFinite() || amount <= 0f) return null
        // With duration 0.5 and amounts of 0.2, progress goes 0.4, 0.8, then 1.0 (capped from
        // 1.2), and only that third call returns the id.
        progress = (progress + amount / duration).coerceAtMost(1f)
        if (progress < 1f) return null
        spent = true
        return id
    }
}
