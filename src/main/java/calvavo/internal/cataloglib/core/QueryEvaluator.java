/*
 * Decides whether one catalog entry satisfies a query given as OR-groups: the entry matches when
 * every term of at least one group matches. Term fields, entry values and text comparison all come
 * through the interfaces, so the same loop serves any term and entry type.
 */
package calvavo.internal.cataloglib.core;

import java.util.List;

/** Evaluates OR-groups of AND-ed query terms without knowing the UI's entry class. */
public final class QueryEvaluator {
    private QueryEvaluator() {}

    public interface Terms<T> { String field(T term); String text(T term); boolean excluded(T term); boolean literal(T term); }
    public interface Values { String name(); String maker(); String modName(); String modId(); Iterable<String> tags(); }
    public interface Matcher { boolean matches(String query, String value, boolean literal); }
    public interface TagMatcher { boolean matches(String tag, String query, boolean literal); }

    public static <T> boolean matches(List<? extends List<T>> groups, Terms<T> terms, Values values,
                                      Matcher matcher, TagMatcher tags) {
        // No groups means an empty query, which accepts every entry.
        if (groups.isEmpty()) return true;
        for (List<T> group : groups) {
            boolean accepted = true;
            for (T term : group) if (!matchesTerm(term, terms, values, matcher, tags)) { accepted = false; break; }
            if (accepted) return true;
        }
        return false;
    }
    private static <T> boolean matchesTerm(T term, Terms<T> terms, Values values,
                                           Matcher matcher, TagMatcher tags) {
        String text = terms.text(term); boolean literal = terms.literal(term); boolean matched;
        switch (terms.field(term)) {
            case "NAME": matched = matcher.matches(text, values.name(), literal); break;
            case "MAKER": matched = matcher.matches(text, values.maker(), literal); break;
            case "MOD":
                // The mod name is compared using the term's literal flag, while the mod id is
                // always compared literally.
                matched = matcher.matches(text, values.modName(), literal)
                        || matcher.matches(text, values.modId(), true); break;
            case "TAG":
                matched = false;
                for (String tag : values.tags()) if (tags.matches(tag, text, literal)) { matched = true; break; }
                break;
            default: throw new IllegalArgumentException("query_field_unknown:" + terms.field(term));
        }
        // An excluded term succeeds when its field does not match, so an excluded tag term accepts
        // entries that have no matching tag.
        return terms.excluded(term) ? !matched : matched;
    }
}
