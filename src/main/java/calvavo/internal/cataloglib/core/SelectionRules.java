/*
 * Computes the next list of visible flags for category filters; list index i belongs to choice
 * i+1. choose and chooseMany never return an all-false list and fall back to showing every
 * category.
 */
package calvavo.internal.cataloglib.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Keeps category panel selection invariants independent of UI widgets; choice 0 stands for all. */
public final class SelectionRules {
    private SelectionRules() {}

    public static List<Boolean> choose(List<Boolean> visible, int clicked, boolean multi, boolean removeAllRemoves) {
        if (clicked < 0 || clicked > visible.size()) throw new IllegalArgumentException("invalid choice");
        int eligible = clicked - 1;
        boolean removeAll = true;
        // removeAll is true when the clicked category is the only visible one. With
        // removeAllRemoves set, clicking it again shows all, so [true,false,false] with click 1
        // becomes [true,true,true].
        for (int i = 0; i < visible.size(); i++) if (visible.get(i) != (i == eligible)) removeAll = false;
        List<Boolean> result = new ArrayList<>();
        for (int i = 0; i < visible.size(); i++) {
            result.add(clicked == 0 || (removeAllRemoves && removeAll) ? true
                    : multi ? (i == eligible ? !visible.get(i) : visible.get(i)) : i == eligible);
        }
        if (!result.contains(true)) for (int i = 0; i < result.size(); i++) result.set(i, true);
        return result;
    }

    public static List<Boolean> chooseMany(List<Boolean> visible, Set<Integer> clicked, boolean multi) {
        // Unlike choose, these indices are zero-based list positions, and an empty set returns the
        // given list itself.
        for (int choice : clicked) if (choice < 0 || choice >= visible.size()) throw new IllegalArgumentException("invalid choice");
        if (clicked.isEmpty()) return visible;
        boolean show = false;
        // In multi mode all clicked entries become visible if any of them was hidden; otherwise
        // all of them are hidden.
        for (int entry : clicked) if (!visible.get(entry)) show = true;
        List<Boolean> result = new ArrayList<>();
        for (int i = 0; i < visible.size(); i++) {
            result.add(multi ? (clicked.contains(i) ? show : visible.get(i)) : clicked.contains(i));
        }
        if (!result.contains(true)) for (int i = 0; i < result.size(); i++) result.set(i, true);
        return result;
    }

    public static boolean selected(List<Boolean> visible, int choice) {
        if (choice < 0 || choice > visible.size()) return false;
        return choice == 0 ? !visible.contains(false) : visible.get(choice - 1);
    }
}
