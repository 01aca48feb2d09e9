/*
 * An action handler that always throws IllegalStateException, whatever two strings it is given.
 */
package calvavo.ui.controls

internal object NativeOnlyActions : Function2<String, String, Unit> {
    override fun invoke(p1: String, p2: String) {
        error("source_native_actions_only")
    }
}
