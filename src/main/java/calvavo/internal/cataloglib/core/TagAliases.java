/*
 * Maps a tag query to the tag keys whose alias lists match it, and prefers exact matches: the
 * non-exact pass runs only when no key matched exactly.
 */
package calvavo.internal.cataloglib.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Resolves a tag query against aliases before any entry payload is inspected. */
public final class TagAliases {
    private TagAliases() {}

    public interface Matcher { boolean matches(String query, String alias, boolean literal, boolean exact); }

    public static Set<String> resolve(Map<String, ? extends Iterable<String>> aliases, String query,
                                      boolean literal, Matcher matcher) {
        Set<String> exact = matching(aliases, query, literal, matcher, true);
        return Collections.unmodifiableSet(exact.isEmpty() ? matching(aliases, query, literal, matcher, false) : exact);
    }

    private static Set<String> matching(Map<String, ? extends Iterable<String>> aliases, String query,
                                        boolean literal, Matcher matcher, boolean exact) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, ? extends Iterable<String>> entry : aliases.entrySet()) {
            // One matching alias is enough, so each key is added once, in the map's iteration
            // order; the caller's matcher decides what exact and literal mean.
            for (String alias : entry.getValue()) if (matcher.matches(query, alias, literal, exact)) {
                result.add(entry.getKey());
                break;
            }
        }
        return result;
    }
}
