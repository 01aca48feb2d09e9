/*
 * Applies selection rules to lists of Flag objects and maps a slider fraction to a range value.
 * Flag states are read into Boolean lists, passed to SelectionRules, and the returned list is
 * written back by position.
 */
package calvavo.search

import calvavo.internal.cataloglib.core.SelectionRules

object FilterSelection {
    fun select(flags: List<Flag>, clicked: Flag) {
        val active = flags.count { it.isEnabled == true }
        // A clicked flag outside the list resets every flag: all are enabled only when exactly one
        // was active and the clicked flag is enabled, otherwise all are disabled.
        if (flags.none { it === clicked }) {
            val enable = active == 1 && clicked.isEnabled == true
            flags.forEach { it.isEnabled = enable }
            return
        }
        val cells = flags.distinct()
        val selected = cells.map { it.isEnabled == true }
        // Choices are one-based, so the first distinct flag is choice 1.
        val choice = cells.indexOfFirst { it === clicked } + 1
        // The active count is taken over the raw list, before duplicates are removed.
        val next = if (active == 1) {
            optionalSingleSelection(selected, choice)
        } else {
            groupSelection(selected, choice, multi = false)
        }
        cells.forEachIndexed { index, flag ->
            flag.isEnabled = next[index]
        }
    }

    fun optionSelected(flags: List<Flag>, choice: Int): Boolean {
        return groupOptionSelected(flags.map { it.isEnabled == true }, choice)
    }

    fun selectGroup(flags: List<Flag>, choice: Int) {
        val selected = flags.map { it.isEnabled == true }
        groupSelection(selected, choice, multi = false).forEachIndexed { index, value ->
            flags[index].isEnabled = value
        }
    }

    fun implicitOptionSelected(selected: List<Boolean>, index: Int): Boolean =
        selected.getOrElse(index) { false } == true

    fun groupOptionSelected(selected: List<Boolean>, choice: Int): Boolean =
        SelectionRules.selected(selected, choice)

    fun groupSelection(selected: List<Boolean>, choice: Int, multi: Boolean): List<Boolean> =
        SelectionRules.choose(selected, choice, multi, false)

    fun groupSelection(selected: List<Boolean>, choices: Set<Int>, multi: Boolean): List<Boolean> =
        SelectionRules.chooseMany(selected, choices, multi)

    fun optionalSingleSelection(selected: List<Boolean>, choice: Int): List<Boolean> =
        SelectionRules.choose(selected, choice, false, true)

    fun rangeValue(fraction: Float, min: Int, max: Int, step: Int, snap: Boolean): Float {
        val left = min
        // An empty or inverted range is widened to one unit, so min 5 and max 3 span 5 to 6.
        val right = max.coerceAtLeast(left + 1)
        val raw = left + fraction.coerceIn(0f, 1f) * (right - left)
        // Endpoints skip snapping so they stay reachable; otherwise rounding is measured from min
        // and the clamp catches overshoot: min 0, max 10, step 6, fraction 0.95 gives raw 9.5,
        // rounds to 12 and returns 10.
        if (!snap || raw == left.toFloat() || raw == right.toFloat()) return raw
        val safeStep = step.coerceAtLeast(1)
        val snapped = left + kotlin.math.round((raw - left) / safeStep) * safeStep
        return snapped.coerceIn(left.toFloat(), right.toFloat())
    }
}
