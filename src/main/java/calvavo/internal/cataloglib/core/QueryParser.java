/*
 * Turns a search string into groups of terms for QueryEvaluator, and finds the token under the
 * caret for completion. parse scans the string once and, before each value, reads an optional '-'
 * and then one field prefix; each '|' closes a group. The incomplete flag reports unclosed quotes,
 * empty values and stray separators.
 */
package calvavo.internal.cataloglib.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parses search queries: '|' separates alternatives, '-' excludes, '@' mod, '#' tag, 'maker:' maker; quotes mark literal text. */
public final class QueryParser {
    private QueryParser() {}
    private static boolean separator(char c) { return TextMatcher.whitespace(c) || c == '|'; }
    public static final class Range {
        public final int start, end;
        private Range(int start, int end) { this.start = start; this.end = end; }
    }
    public static Range completionRange(String text, int caret) {
        if (caret < 0 || caret > text.length()) throw new IllegalArgumentException("query_caret_out_of_range");
        int begin = 0; boolean quoted = false, escaped = false;
        // Scans up to the caret and puts begin just after the last separator outside quotes,
        // tracking quote state and backslash escapes inside quotes. end then runs forward to the
        // next unquoted separator. For "foo|ba" with caret 5 this gives begin 4 and end 6.
        for (int i = 0; i < caret; i++) {
            char c = text.charAt(i);
            if (escaped) escaped = false; else if (quoted && c == '\\') escaped = true;
            else { if (c == '"') quoted = !quoted; if (!quoted && separator(c)) begin = i + 1; }
        }
        int end = caret;
        for (; end < text.length(); end++) {
            char c = text.charAt(end);
            if (escaped) escaped = false; else if (quoted && c == '\\') escaped = true;
            else { if (!quoted && separator(c)) break; if (c == '"') quoted = !quoted; }
        }
        return new Range(begin, end);
    }
    public static final class Term {
        public final String field, text; public final boolean excluded, literal;
        private Term(String field, String text, boolean excluded, boolean literal) {
            this.field = field; this.text = text; this.excluded = excluded; this.literal = literal;
        }
    }
    public static final class Result {
        public final List<List<Term>> groups; public final boolean incomplete;
        private Result(List<List<Term>> groups, boolean incomplete) {
            List<List<Term>> copy = new ArrayList<>();
            for (List<Term> group : groups) copy.add(Collections.unmodifiableList(new ArrayList<>(group)));
            this.groups = Collections.unmodifiableList(copy); this.incomplete = incomplete;
        }
    }
    public static Result parse(String query) {
        List<List<Term>> groups = new ArrayList<>(); List<Term> current = new ArrayList<>();
        boolean incomplete = false, separatorOnly = false; int i = 0;
        while (i < query.length()) {
            if (TextMatcher.whitespace(query.charAt(i))) { i++; continue; }
            if (query.charAt(i) == '|') {
                // A '|' with no terms before it, as in a leading '|' or "a||b", marks the query
                // incomplete. separatorOnly stays set until a later term is added, so a trailing
                // '|' marks it incomplete too.
                if (!current.isEmpty()) groups.add(current); else incomplete = true;
                current = new ArrayList<>(); separatorOnly = true; i++; continue;
            }
            boolean excluded = false;
            if (query.charAt(i) == '-') { excluded = true; i++; }
            String field = "NAME";
            if (i < query.length() && query.charAt(i) == '@') { field = "MOD"; i++; }
            else if (i < query.length() && query.charAt(i) == '#') { field = "TAG"; i++; }
            else if (query.regionMatches(true, i, "maker:", 0, 6)) { field = "MAKER"; i += 6; }
            StringBuilder value = new StringBuilder(); boolean quoted = false, literal = false;
            while (i < query.length()) {
                char c = query.charAt(i);
                if (!quoted && separator(c)) break;
                // Quotes are dropped from the value and mark the whole term literal even when they
                // appear mid-word. Inside quotes, a backslash escapes only a quote or another
                // backslash.
                if (c == '"') { quoted = !quoted; literal = true; i++; continue; }
                if (quoted && c == '\\' && i + 1 < query.length()
                        && (query.charAt(i + 1) == '"' || query.charAt(i + 1) == '\\')) {
                    value.append(query.charAt(i + 1)); i += 2;
                } else { value.append(c); i++; }
            }
            // An unclosed quote or an empty value, such as a lone "-" or "maker:", drops the term
            // and marks the result incomplete.
            if (quoted || value.length() == 0) incomplete = true;
            else { current.add(new Term(field, value.toString(), excluded, literal)); separatorOnly = false; }
        }
        if (!current.isEmpty()) groups.add(current);
        return new Result(groups, incomplete || separatorOnly);
    }
}
