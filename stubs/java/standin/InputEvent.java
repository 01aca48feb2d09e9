/*
 * Stand-in for the game's input event (the game cannot be had here): one mouse or keyboard event
 * with the pointer position, the key or button value, the typed character and the modifier keys.
 */
package standin;

import com.fs.starfarer.api.input.InputEventAPI;

public class InputEvent implements InputEventAPI {
    public enum Kind { MOUSE_MOVE, MOUSE_DOWN, MOUSE_UP, MOUSE_SCROLL, KEY_DOWN, KEY_UP }

    private final Kind kind;
    private final float x;
    private final float y;
    private final int value;
    private final char ch;
    private final boolean shift;
    private final boolean ctrl;
    private final boolean alt;
    private boolean consumed;

    public InputEvent(Kind kind, float x, float y, int value, char ch, boolean shift, boolean ctrl, boolean alt) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.value = value;
        this.ch = ch;
        this.shift = shift;
        this.ctrl = ctrl;
        this.alt = alt;
    }

    @Override public boolean isConsumed() { return consumed; }
    @Override public void consume() { consumed = true; }
    @Override public boolean isMouseEvent() { return kind.ordinal() <= Kind.MOUSE_SCROLL.ordinal(); }
    @Override public boolean isMouseMoveEvent() { return kind == Kind.MOUSE_MOVE; }
    @Override public boolean isMouseDownEvent() { return kind == Kind.MOUSE_DOWN; }
    @Override public boolean isMouseUpEvent() { return kind == Kind.MOUSE_UP; }
    @Override public boolean isMouseScrollEvent() { return kind == Kind.MOUSE_SCROLL; }
    @Override public boolean isLMBDownEvent() { return kind == Kind.MOUSE_DOWN && value == 0; }
    @Override public boolean isLMBUpEvent() { return kind == Kind.MOUSE_UP && value == 0; }
    @Override public boolean isRMBDownEvent() { return kind == Kind.MOUSE_DOWN && value == 1; }
    @Override public boolean isKeyboardEvent() { return kind == Kind.KEY_DOWN || kind == Kind.KEY_UP; }
    @Override public boolean isKeyDownEvent() { return kind == Kind.KEY_DOWN; }
    @Override public boolean isKeyUpEvent() { return kind == Kind.KEY_UP; }
    /**
     * Always false in this stub, so a held key never gives repeat events; the game flags the
     * key-down events that keyboard auto-repeat sends while a key is held.
     */
    @Override public boolean isRepeat() { return false; }
    // Shift, ctrl and alt keys (LWJGL codes 42/54, 29/157, 56/184).
    @Override public boolean isModifierKey() {
        return isKeyboardEvent() && (value == 42 || value == 54 || value == 29 || value == 157 || value == 56 || value == 184);
    }
    @Override public boolean isShiftDown() { return shift; }
    @Override public boolean isCtrlDown() { return ctrl; }
    @Override public boolean isAltDown() { return alt; }
    @Override public int getEventValue() { return value; }
    @Override public char getEventChar() { return ch; }
    @Override public float getX() { return x; }
    @Override public float getY() { return y; }

    @Override
    public String toString() {
        return kind + "(" + x + "," + y + " value=" + value + ")";
    }
}
