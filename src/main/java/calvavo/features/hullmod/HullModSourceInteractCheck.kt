/*
 * Reports whether the "source" page entry accepts interaction, without checking surface state or
 * panel mode.
 */
package calvavo.features.hullmod

internal class HullModSourceInteractCheck(
    private val page: HullModSidebarPageView.Prepared,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return page.get("source").canInteract()
    }
}
