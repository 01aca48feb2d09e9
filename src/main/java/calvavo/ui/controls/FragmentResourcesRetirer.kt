/*
 * Function value that retires a fragment's resources; closing them is separate.
 */
package calvavo.ui.controls

internal val FragmentResourcesRetirer: (UiTreeNativeBackend.Fragment) -> Unit = {
    it.resources.retire()
}
