/*
 * Exposes the wing state's current availability as a no-argument provider.
 */
package calvavo.features.picker

private class AvailabilityProvider(
    private val state: WingState,
) : () -> Any {
    override fun invoke(): Any =
        state.availability
}
