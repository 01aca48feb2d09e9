/*
 * Decides input admission for a tree. A cancelled tree is blocked. Otherwise any non-null parent
 * answer wins. Failing both, a qualified tree is allowed and any other is withheld.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiInputAdmission

internal class Admission(
    private val tree: ModSourceTree
) : Function0<UiInputAdmission> {
    override fun invoke(): UiInputAdmission {
        if (tree.cancelled) return UiInputAdmission.BLOCKED
        val parent = tree.parentAdmission?.invoke()
        if (parent != null) return parent
        return if (tree.qualified()) UiInputAdmission.ALLOWED else UiInputAdmission.WITHHELD
    }
}
