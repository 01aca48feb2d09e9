/*
 * Property delegate for a layout metric that can be reset to its initial value, overwritten from
 * trimmed text, or passed through a normalizing function.
 */
package calvavo.ui.layout

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class MetricDelegate<T>(
    val spec: LayoutMetricSpec,
    private val initial: T,
    private val parse: (String) -> T?,
    private val normalizeValue: (T) -> T,
) : ReadWriteProperty<Any?, T> {
    private var value = initial
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) { this.value = value }
    fun reset() { value = initial }
    /**
     * Unparseable input leaves the value unchanged and returns false.
     */
    fun apply(raw: String): Boolean {
        val parsed = parse(raw.trim()) ?: return false
        value = parsed
        return true
    }
    fun normalize() { value = normalizeValue(value) }
}
