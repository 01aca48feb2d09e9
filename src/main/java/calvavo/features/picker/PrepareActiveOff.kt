/*
 * Always-false callback, restored as the default content-active check.
 */
package calvavo.features.picker

internal object PrepareActiveOff : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
