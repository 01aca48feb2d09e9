/*
 * Always returns false wherever a Boolean-returning function is expected.
 */
package calvavo.features.picker

private object ControlContentInactive : () -> Boolean {

    override fun invoke(): Boolean = false
}
