/*
 * Wraps a TargetTestCombat as a one-argument function that forwards a reason string to its abort
 * method.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.FunctionReferenceImpl

private class SessionAbortCallback(receiver: Any) : FunctionReferenceImpl(
	1,
	receiver,
	TargetTestCombat::class.java,
	"abort",
	"abort\$calvavo(Ljava/lang/String;)V",
	0
), Function1<String, Any?> {
	/**
	 * A receiver of any other type fails the cast with ClassCastException.
	 */
	override fun invoke(reason: String) {
		(receiver as TargetTestCombat).abort(reason)
	}
}
