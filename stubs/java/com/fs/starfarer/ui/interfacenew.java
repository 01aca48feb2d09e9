/*
 * Stand-in for the game's internal com.fs.starfarer.ui.interfacenew (the game cannot be had here):
 * the game's panel class, a component holding child components in order (last = on top). The mod
 * hosts its native dialogs on it and detaches their parts with remove(c). Frames and input go to
 * the children; input goes to the topmost child first.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.ArrayList;
import java.util.List;

public class interfacenew extends c implements UIPanelAPI {
    private final List<UIComponentAPI> children = new ArrayList<>();

    @Override
    public PositionAPI addComponent(UIComponentAPI component) {
        if (component instanceof c) {
            c child = (c) component;
            if (child.parent instanceof interfacenew) ((interfacenew) child.parent).children.remove(child);
            child.parent = this;
        }
        children.add(component);
        return component.getPosition();
    }

    @Override
    public void removeComponent(UIComponentAPI component) {
        children.remove(component);
        if (component instanceof c && ((c) component).parent == this) ((c) component).parent = null;
    }

    public void remove(c component) {
        removeComponent(component);
    }

    public void clearChildren() {
        for (UIComponentAPI child : getChildrenCopy()) removeComponent(child);
    }

    @Override
    public void bringComponentToTop(UIComponentAPI component) {
        if (children.remove(component)) children.add(component);
    }

    @Override
    public void sendToBottom(UIComponentAPI component) {
        if (children.remove(component)) children.add(0, component);
    }

    public List<UIComponentAPI> getChildrenCopy() {
        return new ArrayList<>(children);
    }

    /** Recomputes the places of this panel and its children. */
    public void recompute() {
        position.recompute();
        for (UIComponentAPI child : getChildrenCopy()) {
            if (child instanceof interfacenew) ((interfacenew) child).recompute();
            else if (child.getPosition() instanceof Position) ((Position) child.getPosition()).recompute();
        }
    }

    @Override
    public void advance(float amount) {
        for (UIComponentAPI child : getChildrenCopy()) child.advance(amount);
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        List<UIComponentAPI> copy = getChildrenCopy();
        for (int i = copy.size() - 1; i >= 0; i--) {
            UIComponentAPI child = copy.get(i);
            if (child.getOpacity() > 0f) child.processInput(events);
        }
    }
}
