/*
 * Boolean supplier that delegates to `buildActive` with the browser, the root and the candidate
 * holder itself. This means the holder's current element is seen on each call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeHandle

private class ActiveCheck(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : () -> Boolean {
    override fun invoke(): Boolean = TargetTestTargetBrowser.active(browser, root, candidate)
}
