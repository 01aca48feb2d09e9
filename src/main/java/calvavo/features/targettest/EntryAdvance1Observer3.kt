/*
 * Exposes TargetTestRefit.observe as a bound function value of type (String, Map) -> Unit.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EntryAdvance1Observer3(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, TargetTestRefit::class.java, "observe", "observe(Ljava/lang/String;Ljava/util/Map;)V", 0),
    (String, Map<String, Any?>) -> Any? {
    /**
     * Forwards both arguments unchanged, and casts the Any? receiver on every call.
     */
    override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as TargetTestRefit).observe(p1, p2)
    }
}
