/*
 * Singleton function object that measures a string's width in Typography's "button" style.
 */
package calvavo.ui.controls

import calvavo.ui.style.Typography

private object MountedQueryViewEditorCellsButtonWidth : (String) -> Float {
    override fun invoke(p1: String): Float = Typography.measure(p1, "button")
}
