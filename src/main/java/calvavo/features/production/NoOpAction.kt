/*
 * Stateless single-instance callback that does nothing when invoked.
 */
package calvavo.features.production

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
