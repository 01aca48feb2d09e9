/*
 * Adapts TargetTestRefit.observe into a bound two-argument function taking a string and a map.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EntryAdvance1Observer22(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, TargetTestRefit::class.java, "observe", "observe(Ljava/lang/String;Ljava/util/Map;)V", 0),
    (String, Map<String, Any?>) -> Any? {
    /**
     * The receiver is cast only here, so a wrong receiver fails at the first call, not at
     * construction.
     */
    override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as TargetTestRefit).observe(p1, p2)
    }
}
