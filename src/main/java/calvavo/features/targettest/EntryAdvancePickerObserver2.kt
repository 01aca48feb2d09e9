/*
 * Wraps a receiver as a two-argument function that passes its string and map to observe.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EntryAdvancePickerObserver2(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, TargetTestRefit::class.java, "observe", "observe(Ljava/lang/String;Ljava/util/Map;)V", 0),
    (String, Map<String, Any?>) -> Any? {
    /**
     * Neither argument is checked or copied, and the receiver cast happens here rather than in the
     * constructor.
     */
    override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as TargetTestRefit).observe(p1, p2)
    }
}
