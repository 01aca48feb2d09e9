/*
 * Forwards an invocation to the row's changed method.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class ChangedNotifier(
    private val s: FilterRow,
) : () -> Unit by { s.changed() }
