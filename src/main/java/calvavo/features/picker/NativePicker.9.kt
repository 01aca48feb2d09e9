/*
 * Declares the value types around a picker list: a Frame that wraps a list component with a width
 * and height, per-component snapshots, rollback outcomes, pending-refresh flags, and retained list
 * and filter geometry. No behaviour lives here, since the types only carry values between callers.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference

class NativePicker {
    class Frame(
        private val list: UIComponentAPI,
        private val width: Float,
        private val height: Float
    ) {
        /**
         * Captures one component's size, position and opacity as immutable values in a single
         * record.
         */
        internal data class ComponentSnapshot(
            val component: UIComponentAPI,
            val width: Float,
            val height: Float,
            val left: Float,
            val top: Float,
            val opacity: Float
        )

        data class RollbackResult(
            val restored: Boolean,
            val nativeRefreshRequested: Boolean,
            val errors: List<String>
        )
    }

    /**
     * Fields are var, so one instance can be updated in place; only allowRetained must be
     * supplied, and the other two flags start false.
     */
    private data class PendingRefresh(
        var allowRetained: Boolean,
        var rebuildPage: Boolean = false,
        var deferred: Boolean = false
    )

    data class RetainedGeometry(
        val listWidth: Float,
        val listHeight: Float,
        val listX: Float,
        val listY: Float,
        val filterWidth: Float,
        val filterHeight: Float,
        val filterX: Float,
        val filterY: Float,
        val surfaces: List<RetainedSurface> = emptyList()
    )

    /**
     * The component is held through a WeakReference, so this record does not keep it alive, and
     * get() can return null once it has been collected.
     */
    data class RetainedSurface(
        val component: WeakReference<UIComponentAPI>,
        val width: Float,
        val height: Float,
        val innerChild: Boolean = false
    )
}
