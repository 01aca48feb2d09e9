/*
 * Adapts a receiver to a zero-argument Boolean function that casts it to UiContentPreparation and
 * returns its `acceptsInput()` result on each call.
 */
package calvavo.features.picker

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import calvavo.api.ui.UiContentPreparation

private class AcceptsInputReference(receiver: Any) : FunctionReferenceImpl(0, receiver, UiContentPreparation::class.java, "acceptsInput", "acceptsInput()Z", 0), Function0<Boolean> { override fun invoke(): Boolean = (receiver as UiContentPreparation).acceptsInput() }
