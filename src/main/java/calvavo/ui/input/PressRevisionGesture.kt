/*
 * Returns true only when a press revision differs from the last one seen, so each press acts once.
 */
package calvavo.ui.input

class PressRevisionGesture(initialRevision: Long = Long.MIN_VALUE) {
    private var revision = initialRevision

    fun press(pressRevision: Long): Boolean {
        if (revision == pressRevision) return false
        revision = pressRevision
        return true
    }
}
