/*
 * Wraps a SourceTreeControl's mount call as a no-argument function.
 */
package calvavo.features.production

import calvavo.ui.controls.SourceTreeControl

internal class TreeMountAction(private val tree: SourceTreeControl) : () -> Unit {
    override fun invoke() {
        tree.mount()
    }
}
