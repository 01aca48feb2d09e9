/*
 * Always returns false wherever a Boolean-returning function is expected.
 */
package calvavo.features.picker

private object ChromePortDisabledFirst : () -> Boolean {
    override fun invoke(): Boolean = false
}
