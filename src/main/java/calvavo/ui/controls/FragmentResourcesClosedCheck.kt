/*
 * Predicate reporting whether a fragment's resources have already been closed.
 */
package calvavo.ui.controls

internal val FragmentResourcesClosedCheck: (UiTreeNativeBackend.Fragment) -> Boolean = {
    it.resources.isClosed
}
