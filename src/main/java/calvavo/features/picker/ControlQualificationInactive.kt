/*
 * A stateless function object whose every invocation returns false.
 */
package calvavo.features.picker

private object ControlQualificationInactive : () -> Boolean {
    override fun invoke(): Boolean = false
}
