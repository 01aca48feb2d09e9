/*
 * Reports whether content is active; input admission defaults to ALLOWED.
 */
package calvavo.api.ui

interface UiContentOwner {
    fun isContentActive(): Boolean
    fun inputAdmission(): UiInputAdmission = UiInputAdmission.ALLOWED
}
