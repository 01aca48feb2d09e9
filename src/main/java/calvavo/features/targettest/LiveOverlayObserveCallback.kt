/*
 * Wraps a TargetTestCombat as a two-argument function that forwards a name and value map to its
 * observe method.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

private class LiveOverlayObserveCallback(receiver: Any) : FunctionReferenceImpl(
	2,
	receiver,
	TargetTestCombat::class.java,
	"observe",
	"observe(Ljava/lang/String;Ljava/util/Map;)V",
	0
), Function2<String, Map<String, Any?>, Any?> {
	/**
	 * A receiver that is not a TargetTestCombat fails the cast with ClassCastException.
	 */
	override fun invoke(name: String, values: Map<String, Any?>) {
		(receiver as TargetTestCombat).observe(name, values)
	}
}
