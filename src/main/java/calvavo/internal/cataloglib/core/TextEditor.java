/*
 * Models a single-line text box as text plus a caret and an anchor, with the selection between
 * them. Edits go through replace and cursor changes through move, which clamps to the text and
 * keeps the caret off the second half of a surrogate pair.
 */
package calvavo.internal.cataloglib.core;

/** Keeps text-box cursor and selection semantics independent of UI widgets. */
public final class TextEditor {
    private String text = "";
    private int caret, anchor;

    public String getText() { return text; }
    public int getCaret() { return caret; }
    public int getAnchor() { return anchor; }
    public int getStart() { return Math.min(caret, anchor); }
    public int getEnd() { return Math.max(caret, anchor); }
    public String getSelected() { return text.substring(getStart(), getEnd()); }

    public void sync(String visibleText) {
        // Caret and anchor reset to the end only when the shown text changed, so syncing with the
        // same text keeps the selection.
        if (!visibleText.equals(text)) { text = visibleText; caret = text.length(); anchor = caret; }
    }

    public void move(int position, boolean selecting) {
        caret = Math.max(0, Math.min(position, text.length()));
        if (caret > 0 && caret < text.length() && Character.isLowSurrogate(text.charAt(caret))) caret--;
        if (!selecting) anchor = caret;
    }

    public void selectAll() { anchor = 0; caret = text.length(); }

    public void replace(String replacement) {
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < replacement.length(); i++) {
            char c = replacement.charAt(i);
            // ISO control characters, '%' and '$' are dropped before insertion, and the caret
            // lands after the inserted text.
            if (!Character.isISOControl(c) && c != '%' && c != '$') clean.append(c);
        }
        int start = getStart();
        text = text.substring(0, start) + clean + text.substring(getEnd());
        move(start + clean.length(), false);
    }

    public void clear() { text = ""; move(0, false); }

    public void step(int direction, boolean word, boolean selecting) {
        // A plain step with a selection collapses it to its left or right edge instead of moving.
        if (!selecting && getStart() != getEnd() && !word) {
            move(direction < 0 ? getStart() : getEnd(), false);
            return;
        }
        int target = caret;
        if (word) {
            // Word steps skip whitespace and then a word: in "ab cd", backward from 5 stops at 3,
            // and forward from 0 also stops at 3.
            if (direction < 0) {
                while (target > 0 && TextMatcher.whitespace(text.charAt(target - 1))) target--;
                while (target > 0 && !TextMatcher.whitespace(text.charAt(target - 1))) target--;
            } else {
                while (target < text.length() && !TextMatcher.whitespace(text.charAt(target))) target++;
                while (target < text.length() && TextMatcher.whitespace(text.charAt(target))) target++;
            }
        } else if (direction < 0 && target > 0 || direction > 0 && target < text.length()) {
            target = text.offsetByCodePoints(target, direction);
        }
        move(target, selecting);
    }

    public void delete(boolean backward, boolean word) {
        // With no selection, a selecting step extends the selection by one code point or word,
        // which replace then deletes.
        if (getStart() == getEnd()) step(backward ? -1 : 1, word, true);
        replace("");
    }
}
