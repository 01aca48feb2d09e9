/*
 * Snapshots the inputs a picker's rows were built from, so later calls can decide whether those
 * rows may be reused. rejectionReason checks fresh values against the snapshot in a fixed order
 * and returns the first mismatch's code, and accepts is true only when it finds none. publishRows
 * replaces the row snapshot after the rows are rebuilt.
 */
package calvavo.features.picker

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.lang.ref.WeakReference
import calvavo.game.ui.NativeTableAdapter
import calvavo.ui.input.UiSurfacePart

class RetainedPickerRows<T>(
    val entries: List<NativePicker.Entry<T>>,
    list: UIComponentAPI,
    filters: UIComponentAPI,
    val availability: List<Boolean>,
    val bay: Int?,
    val fittedWings: List<String>,
    displayed: List<Any>,
    val geometry: NativePicker.RetainedGeometry,
    context: List<Any> = emptyList()
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    /**
     * Held weakly so this cache never keeps the native components alive, and get may return null
     * after they are collected.
     */
    val list: WeakReference<UIComponentAPI> = WeakReference(list)
    val filters: WeakReference<UIComponentAPI> = WeakReference(filters)
    /**
     * toList copies the rows, so later edits by the caller cannot change what later checks compare
     * against.
     */
    var displayed: List<Any> = displayed.toList()
        private set
    var panel: WeakReference<CustomPanelAPI>? = null
    // Context objects are held weakly and compared by identity, not equality.
    private val context = context.map { WeakReference(it) }

    internal fun publishRows(rows: List<Any>) {
        displayed = rows.toList()
    }

    internal fun accepts(
        actual: List<Any>,
        availability: List<Boolean>,
        bay: Int?,
        wings: List<String>,
        context: List<Any> = emptyList()
    ): Boolean = rejectionReason(actual, availability, bay, wings, context) == null

    internal fun rejectionReason(
        actual: List<Any>,
        availability: List<Boolean>,
        bay: Int?,
        wings: List<String>,
        context: List<Any> = emptyList()
    ): String? = when {
        this.availability != availability -> "availability_changed"
        this.bay != bay -> "bay_changed"
        this.fittedWings != wings -> "fitted_wings_changed"
        // A collected context reads as null, which never matches a live object, so it reports
        // ship_variant_changed.
        this.context.size != context.size ||
            this.context.zip(context).any { (cached, next) -> cached.get() !== next } ->
            "ship_variant_changed"
        // The displayed row identity and order must still match.
        !NativeTableAdapter.sameIdentityOrder(displayed, actual) ->
            "displayed_rows_changed"
        else -> null
    }
}
