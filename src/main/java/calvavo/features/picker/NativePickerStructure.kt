/*
 * Picks the picker's native item list and filter panel out of a list of child components by shape:
 * a child qualifies by being larger than one unit in both dimensions and exposing certain methods
 * found reflectively. classify returns a Candidates value holding both components on success, or a
 * reason code plus candidate counts showing which step stopped the match.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.GameAccess
import calvavo.game.ui.height
import calvavo.game.ui.width

object NativePickerStructure {
    data class Candidates(
        val list: UIComponentAPI? = null,
        val filters: UIComponentAPI? = null,
        val listCandidateCount: Int = 0,
        val filterCandidateCount: Int = 0,
        val reason: String? = null,
    )

    // Identifies the native list and filter panels by the methods they expose; exactly one of each is expected.
    fun classify(children: List<UIComponentAPI>): Candidates {
        /**
         * A list candidate needs getItems(), clear(), getColumns() and a one-argument addItem;
         * GameAccess matches by method name and parameter count.
         */
        val listCandidates = children.filter { candidate ->
            candidate.width > 1f && candidate.height > 1f &&
                GameAccess.getMethodsMatching(candidate, "getItems", 0).isNotEmpty() &&
                GameAccess.getMethodsMatching(candidate, "clear", 0).isNotEmpty() &&
                GameAccess.getMethodsMatching(candidate, "addItem", 1).isNotEmpty() &&
                GameAccess.getMethodsMatching(candidate, "getColumns", 0).isNotEmpty()
        }
        /**
         * Stops before the filter search: zero matches give native_list_not_found, two or more
         * give native_list_ambiguous, and list stays null.
         */
        if (listCandidates.size != 1) {
            return Candidates(
                listCandidateCount = listCandidates.size,
                reason = when (listCandidates.size) {
                    0 -> "native_list_not_found"
                    else -> "native_list_ambiguous"
                },
            )
        }
        val list = listCandidates.single()
        /**
         * Excluding the chosen list by identity keeps it from also counting as the filter panel,
         * which must be a UIPanelAPI with a two-argument setChecked and a one-argument isChecked.
         */
        val filterCandidates = children.filter { candidate ->
            candidate !== list &&
                candidate is UIPanelAPI &&
                candidate.width > 1f &&
                candidate.height > 1f &&
                GameAccess.getMethodsMatching(candidate, "setChecked", 2).isNotEmpty() &&
                GameAccess.getMethodsMatching(candidate, "isChecked", 1).isNotEmpty()
        }
        /**
         * The found list is still returned here, so a caller can tell that only the filter step
         * failed.
         */
        if (filterCandidates.size != 1) {
            return Candidates(
                list = list,
                listCandidateCount = 1,
                filterCandidateCount = filterCandidates.size,
                reason = if (filterCandidates.isEmpty()) "native_filters_not_found" else "native_filters_ambiguous",
            )
        }
        /**
         * Success is the only outcome where reason is null and both counts are one.
         */
        return Candidates(
            list = list,
            filters = filterCandidates.single(),
            listCandidateCount = 1,
            filterCandidateCount = 1,
        )
    }
}
