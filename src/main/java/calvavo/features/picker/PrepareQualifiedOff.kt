/*
 * Always-false callback, restored as the default control qualification.
 */
package calvavo.features.picker

internal object PrepareQualifiedOff : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
