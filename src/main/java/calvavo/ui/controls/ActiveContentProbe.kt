/*
 * Predicate that passes its captured resource scope and backend to prepareNativeActiveContent.
 */
package calvavo.ui.controls

internal class ActiveContentProbe(
    private val resources: UiResourceScope,
    private val backend: UiTreeNativeBackend,
) : () -> Boolean {
    override fun invoke(): Boolean = prepareNativeActiveContent(resources, backend)
}
