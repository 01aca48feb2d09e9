/*
 * Stand-in for the game's com.fs.starfarer.api.input.InputEventAPI (the game cannot be had here):
 * one mouse or keyboard event of a frame, which a handler may consume. Declares the members the
 * mod calls.
 */
package com.fs.starfarer.api.input;

public interface InputEventAPI {
    boolean isConsumed();

    void consume();

    boolean isMouseEvent();

    boolean isMouseMoveEvent();

    boolean isMouseDownEvent();

    boolean isMouseUpEvent();

    boolean isMouseScrollEvent();

    boolean isLMBDownEvent();

    boolean isLMBUpEvent();

    boolean isRMBDownEvent();

    boolean isKeyboardEvent();

    boolean isKeyDownEvent();

    boolean isKeyUpEvent();

    boolean isRepeat();

    boolean isModifierKey();

    boolean isShiftDown();

    boolean isCtrlDown();

    boolean isAltDown();

    // Key code, or the wheel/button value of a mouse event.
    int getEventValue();

    char getEventChar();

    // The mod uses the pointer position as Float throughout.
    float getX();

    float getY();
}
