/*
 * Holds a receiver and forwards each (String, Map) call to that receiver's observe method.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EntryAdvance1Observer5(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, TargetTestRefit::class.java, "observe", "observe(Ljava/lang/String;Ljava/util/Map;)V", 0),
    (String, Map<String, Any?>) -> Any? {
    /**
     * A receiver that is not a TargetTestRefit makes this cast throw at call time.
     */
    override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as TargetTestRefit).observe(p1, p2)
    }
}
