/*
 * Filters a source's children with a whitespace-separated query in which every term must match,
 * and decides whether a source row is expanded. The caller supplies term matching, so Query only
 * trims and splits.
 */
package calvavo.internal.cataloglib.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

/** Applies quoted-free whitespace query semantics without inspecting catalog sources. */
public final class SourceBrowse {
    private SourceBrowse() {}

    public static final class Query {
        private final List<String> terms;

        public Query(String filter) {
            List<String> parsed = new ArrayList<>();
            // A blank filter yields no terms, which children treats as matching everything.
            if (!TextMatcher.blank(filter)) {
                int start = 0, end = filter.length();
                while (start < end && TextMatcher.whitespace(filter.charAt(start))) start++;
                while (end > start && TextMatcher.whitespace(filter.charAt(end - 1))) end--;
                for (String term : filter.substring(start, end).split("\\s+")) {
                    if (!term.isEmpty()) parsed.add(term);
                }
            }
            terms = Collections.unmodifiableList(parsed);
        }
    }

    private static boolean matches(Query query, String text, BiPredicate<String, String> termMatcher) {
        for (String term : query.terms) if (!termMatcher.test(term, text)) return false;
        return true;
    }

    /** Returns all children, only the matching children, or null when none match. */
    public static <T> List<T> children(Query query, String sourceName, List<T> children,
            Function<T, String> identity, BiPredicate<String, String> termMatcher) {
        // When the source name alone satisfies every term, all children are returned unchanged.
        // Otherwise each child is tested against the source name and its identity joined by a
        // space, so terms may be split between them: "core foo" matches child foobar of source
        // core.
        if (query.terms.isEmpty() || matches(query, sourceName, termMatcher)) return children;
        List<T> visible = new ArrayList<>();
        for (T child : children) {
            if (matches(query, sourceName + " " + identity.apply(child), termMatcher)) visible.add(child);
        }
        return visible.isEmpty() ? null : visible;
    }

    public static boolean expanded(String sourceId, String filter, Set<String> manuallyExpanded) {
        return forcesExpansion(filter) || manuallyExpanded.contains(sourceId);
    }

    public static boolean forcesExpansion(String filter) { return !TextMatcher.blank(filter); }
}
