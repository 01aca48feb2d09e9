/*
 * Bound function reference that routes (String, Map) calls to TargetTestRefit.observe.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EntryAdvance2Observer(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, TargetTestRefit::class.java, "observe", "observe(Ljava/lang/String;Ljava/util/Map;)V", 0),
    (String, Map<String, Any?>) -> Any? {
    /**
     * The Any? receiver is cast on each call, so a bad receiver only fails once this runs.
     */
    override fun invoke(p1: String, p2: Map<String, Any?>) {
        (receiver as TargetTestRefit).observe(p1, p2)
    }
}
