/*
 * Function value that closes the resources owned by a given fragment.
 */
package calvavo.ui.controls

internal val FragmentResourcesCloser: (UiTreeNativeBackend.Fragment) -> Unit = { it.resources.close() }
