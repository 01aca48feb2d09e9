/*
 * Stand-in for the game's text field (the game cannot be had here): a panel holding its text
 * label. A left click inside gives it the focus (it goes on top of the focus stack of W); while it has the focus, typed characters are
 * appended (up to maxChars), backspace removes the last one and escape restores the text it had
 * when it took the focus if undoOnEscape is set.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TextFieldAPI;

import java.awt.Color;
import java.util.List;

public class TextField extends interfacenew implements TextFieldAPI {
    private final d label;
    private boolean limitByStringWidth;
    private int maxChars = 255;
    private boolean undoOnEscape;
    private boolean handleCtrlV;
    private Color bgColor;
    private Color borderColor;
    private boolean cursorHidden;
    private String textOnFocus = "";

    public TextField(float width, float height, String font) {
        label = new d("", font, null);
        position.setSize(width, height);
        addComponent(label);
        label.getPosition().inTL(0f, 0f);
    }

    @Override
    public String getText() {
        return label.getText();
    }

    @Override
    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public LabelAPI getTextLabelAPI() {
        return label;
    }

    @Override
    public void setLimitByStringWidth(boolean limit) {
        limitByStringWidth = limit;
    }

    @Override
    public int getMaxChars() {
        return maxChars;
    }

    @Override
    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    @Override
    public boolean getUndoOnEscape() {
        return undoOnEscape;
    }

    @Override
    public void setUndoOnEscape(boolean undoOnEscape) {
        this.undoOnEscape = undoOnEscape;
    }

    @Override
    public boolean getHandleCtrlV() {
        return handleCtrlV;
    }

    @Override
    public void setHandleCtrlV(boolean handleCtrlV) {
        this.handleCtrlV = handleCtrlV;
    }

    @Override
    public void setColor(Color color) {
        label.setColor(color);
    }

    @Override
    public void setBgColor(Color color) {
        bgColor = color;
    }

    @Override
    public void setBorderColor(Color color) {
        borderColor = color;
    }

    @Override
    public void hideCursor() {
        cursorHidden = true;
    }

    @Override
    public boolean hasFocus() {
        return !W.stack.isEmpty() && W.stack.get(W.stack.size() - 1) == this;
    }

    @Override
    public void grabFocus() {
        W.stack.removeIf(entry -> entry == this);
        W.stack.add(this);
        textOnFocus = getText();
    }

    /** Gives the focus up (the argument is the component taking it, or null). */
    public void releaseFocus(Object next) {
        if (hasFocus()) W.stack.remove(W.stack.size() - 1);
    }

    @Override
    public boolean appendCharIfPossible(char ch) {
        String text = getText();
        if (text.length() >= maxChars) return false;
        if (limitByStringWidth && label.computeTextWidth(text + ch) > position.getWidth()) return false;
        setText(text + ch);
        return true;
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        super.processInput(events); // what is mounted inside the field lies over it
        for (InputEventAPI event : events) {
            if (event.isConsumed()) continue;
            if (event.isLMBDownEvent()) {
                if (position.contains(event.getX(), event.getY())) {
                    grabFocus();
                    event.consume();
                } else if (hasFocus()) {
                    releaseFocus(null);
                }
            } else if (hasFocus() && event.isKeyDownEvent()) {
                char ch = event.getEventChar();
                if (event.getEventValue() == 14) {
                    String text = getText();
                    if (!text.isEmpty()) setText(text.substring(0, text.length() - 1));
                } else if (event.getEventValue() == 1) {
                    if (undoOnEscape) setText(textOnFocus);
                    releaseFocus(null);
                } else if (ch >= ' ') {
                    appendCharIfPossible(ch);
                } else {
                    continue;
                }
                event.consume();
            }
        }
    }

    @Override
    public String describeText() {
        return getText();
    }

    @Override
    public String describeState() {
        return hasFocus() ? "focused" : null;
    }
}
