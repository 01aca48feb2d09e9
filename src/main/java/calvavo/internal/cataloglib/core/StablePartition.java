/*
 * Reorders a list so that items whose key is in favorites come first, keeping the original order
 * within both parts.
 */
package calvavo.internal.cataloglib.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Moves prioritized entries to the front of a list, keeping the relative order of both parts. */
public final class StablePartition {
    private StablePartition() {}

    public static <T> List<T> first(List<T> source, Set<String> favorites, Function<? super T, String> key) {
        // With no favorites the source list itself is returned; otherwise a new list is built.
        if (favorites.isEmpty()) return source;
        List<T> matched = new ArrayList<>(source.size());
        List<T> rest = new ArrayList<>(source.size());
        for (T item : source) {
            if (favorites.contains(key.apply(item))) matched.add(item);
            else rest.add(item);
        }
        matched.addAll(rest);
        return matched;
    }
}
