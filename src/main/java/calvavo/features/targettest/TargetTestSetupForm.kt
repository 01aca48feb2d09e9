/*
 * Groups a built setup form's root node, height and key set.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiNode

internal data class TargetTestSetupForm(
    val root: UiNode,
    val height: Float,
    val keys: Set<String>,
)
