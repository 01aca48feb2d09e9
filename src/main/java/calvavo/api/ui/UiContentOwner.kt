/*
 * Reports whether content is active; input admission defaults to ALLOWED.
 */
package calvavo.api.ui

interface UiContentOwner {
    val isContentActive: Boolean
    fun inputAdmission(): UiInputAdmission = UiInputAdmission.ALLOWED
}
