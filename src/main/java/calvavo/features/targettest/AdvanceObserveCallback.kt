/*
 * Wraps a TargetTestCombat as a two-argument function that forwards each observation name and its
 * value map to that combat's observe method.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

private class AdvanceObserveCallback(receiver: Any) : FunctionReferenceImpl(
	2,
	receiver,
	TargetTestCombat::class.java,
	"observe",
	"observe(Ljava/lang/String;Ljava/util/Map;)V",
	0
), Function2<String, Map<String, Any?>, Any?> {
	/**
	 * The stored receiver must be a TargetTestCombat, or the cast throws ClassCastException.
	 */
	override fun invoke(name: String, values: Map<String, Any?>) {
		(receiver as TargetTestCombat).observe(name, values)
	}
}
