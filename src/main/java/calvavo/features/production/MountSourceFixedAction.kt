/*
 * When invoked, mounts the production-order source view into the chrome's hosts using the held
 * content and browse state.
 */
package calvavo.features.production

private class MountSourceFixedAction(
    private val sourceChrome: ProductionOrderSourceView.Chrome,
    private val sourceContent: ProductionOrderSourceView.Content,
    private val browse: ProductionOrderSourceView.BrowseState
) : () -> Unit {
    override fun invoke() {
        ProductionOrderSourceView.mount(sourceChrome.hosts, sourceContent, browse)
    }
}
