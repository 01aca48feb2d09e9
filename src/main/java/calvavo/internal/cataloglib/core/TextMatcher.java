/*
 * Provides the whitespace test, lower-case normalization and the substring or equality matching
 * that the catalog searches share.
 */
package calvavo.internal.cataloglib.core;

import java.util.Locale;

/** Shared normalization and substring behavior for interactive text searches. */
public final class TextMatcher {
    private TextMatcher() {}
    /**
     * Accepts both Java whitespace and Unicode space characters, so a no-break space also
     * separates terms.
     */
    static boolean whitespace(char c) { return Character.isWhitespace(c) || Character.isSpaceChar(c); }
    static boolean blank(String value) { for (int i = 0; i < value.length(); i++) if (!whitespace(value.charAt(i))) return false; return true; }
    public static String normalize(String value) { return value.toLowerCase(Locale.ROOT); }
    public interface Pinyin { boolean exact(String text, String query); boolean contains(String text, String query); }
    /** Falls back to pinyin matching for non-literal queries when the text contains CJK ideographs. */
    public static boolean matches(String query, String value, boolean literal, boolean exact, Pinyin pinyin) {
        String needle = normalize(query), text = normalize(value);
        if (exact ? text.equals(needle) : text.contains(needle)) return true;
        if (literal || pinyin == null) return false;
        // The first ideograph found decides the result, and the pinyin callback receives the
        // already lower-cased text and query.
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) >= 0x3400 && text.charAt(i) <= 0x9FFF)
            return exact ? pinyin.exact(text, needle) : pinyin.contains(text, needle);
        return false;
    }
}
