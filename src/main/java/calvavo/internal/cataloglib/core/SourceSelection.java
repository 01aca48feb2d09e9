/*
 * Computes the selected source set after a click, where an empty set means no filter and every
 * source is highlighted; a result covering all sources collapses to empty.
 */
package calvavo.internal.cataloglib.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Applies catalog source browser selection semantics without depending on UI widgets. */
public final class SourceSelection {
    private SourceSelection() {}

    public static Set<String> choose(Set<String> currentSelection, Set<String> clickedSources,
            boolean multi, boolean rightClick, Set<String> allSources, boolean allKeepsSelection) {
        if (clickedSources.isEmpty()) return Collections.emptySet();
        Set<String> result;
        // A right click on exactly the current selection clears it unless allKeepsSelection is
        // set.
        if (rightClick) result = allKeepsSelection || !currentSelection.equals(clickedSources)
                ? new LinkedHashSet<>(clickedSources) : Collections.emptySet();
        else if (!multi) result = new LinkedHashSet<>(clickedSources);
        else {
            // When nothing is selected, multi toggles against all sources. With sources {a,b,c},
            // clicking b yields {a,c}. Clicking b again adds it back, which covers all sources and
            // returns empty.
            Set<String> base = currentSelection.isEmpty() ? allSources : currentSelection;
            result = new LinkedHashSet<>(base);
            if (base.containsAll(clickedSources)) result.removeAll(clickedSources);
            else result.addAll(clickedSources);
        }
        return !allSources.isEmpty() && result.containsAll(allSources)
                ? Collections.emptySet() : result;
    }

    public static boolean highlighted(Set<String> selectedSources, String sourceId) {
        return selectedSources.isEmpty() || selectedSources.contains(sourceId);
    }
}
