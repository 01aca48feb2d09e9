/*
 * Stand-in for the game's component position (the game cannot be had here): a component's size
 * and where it sits, either at a fixed screen location or anchored to its parent (inTL, inBL) or to
 * another component (belowLeft, belowMid), plus align offsets and the component's own point of
 * alignment (setAlignThis: -0.5, -0.5 puts its centre on the anchor). Screen coordinates have the origin
 * at the bottom left with y going up; the location is worked out from the anchor when read.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;

public class Position implements PositionAPI, Cloneable {
    private enum Anchor { NONE, FIXED, IN_TL, IN_BL, BELOW_LEFT, BELOW_MID }

    private final c owner;
    private float width;
    private float height;
    private Anchor anchor = Anchor.NONE;
    private float ax;
    private float ay;
    private UIComponentAPI relativeTo;
    private float xAlignOffset;
    private float yAlignOffset;
    private float alignThisX;
    private float alignThisY;
    private boolean suspendRecompute;

    public Position(c owner) {
        this.owner = owner;
    }

    private PositionAPI parentPosition() {
        Object parent = owner == null ? null : owner.getParent();
        return parent instanceof UIComponentAPI ? ((UIComponentAPI) parent).getPosition() : null;
    }

    @Override
    public float getX() {
        float x;
        switch (anchor) {
            case FIXED: x = ax; break;
            case IN_TL:
            case IN_BL: {
                PositionAPI p = parentPosition();
                x = (p == null ? 0f : p.getX()) + ax;
                break;
            }
            case BELOW_LEFT: x = relativeTo.getPosition().getX(); break;
            case BELOW_MID: x = relativeTo.getPosition().getCenterX() - width / 2f; break;
            default: {
                PositionAPI p = parentPosition();
                x = p == null ? 0f : p.getX();
            }
        }
        return x + xAlignOffset + alignThisX * width;
    }

    @Override
    public float getY() {
        float y;
        switch (anchor) {
            case FIXED: y = ay; break;
            case IN_TL: {
                PositionAPI p = parentPosition();
                y = p == null ? -ay - height : p.getY() + p.getHeight() - ay - height;
                break;
            }
            case IN_BL: {
                PositionAPI p = parentPosition();
                y = (p == null ? 0f : p.getY()) + ay;
                break;
            }
            case BELOW_LEFT:
            case BELOW_MID: y = relativeTo.getPosition().getY() - ay - height; break;
            default: {
                PositionAPI p = parentPosition();
                y = p == null ? 0f : p.getY() + p.getHeight() - height;
            }
        }
        return y + yAlignOffset + alignThisY * height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getCenterX() {
        return getX() + width / 2f;
    }

    @Override
    public float getCenterY() {
        return getY() + height / 2f;
    }

    @Override
    public PositionAPI setSize(float width, float height) {
        this.width = width;
        this.height = height;
        changed();
        return this;
    }

    @Override
    public PositionAPI setLocation(float x, float y) {
        anchor = Anchor.FIXED;
        ax = x;
        ay = y;
        changed();
        return this;
    }

    @Override
    public PositionAPI inTL(float x, float y) {
        return anchorTo(Anchor.IN_TL, null, x, y);
    }

    @Override
    public PositionAPI inBL(float x, float y) {
        return anchorTo(Anchor.IN_BL, null, x, y);
    }

    @Override
    public PositionAPI belowLeft(UIComponentAPI anchor, float pad) {
        return anchorTo(Anchor.BELOW_LEFT, anchor, 0f, pad);
    }

    @Override
    public PositionAPI belowMid(UIComponentAPI anchor, float pad) {
        return anchorTo(Anchor.BELOW_MID, anchor, 0f, pad);
    }

    private PositionAPI anchorTo(Anchor kind, UIComponentAPI to, float x, float y) {
        anchor = kind;
        relativeTo = to;
        ax = x;
        ay = y;
        xAlignOffset = 0f;
        yAlignOffset = 0f;
        changed();
        return this;
    }

    @Override
    public float getXAlignOffset() {
        return xAlignOffset;
    }

    @Override
    public void setXAlignOffset(float offset) {
        xAlignOffset = offset;
        changed();
    }

    public float getYAlignOffset() {
        return yAlignOffset;
    }

    @Override
    public void setYAlignOffset(float offset) {
        yAlignOffset = offset;
        changed();
    }

    /** Where this component's own point of alignment lies, as fractions of its size. */
    public void setAlignThis(float x, float y) {
        alignThisX = x;
        alignThisY = y;
        changed();
    }

    @Override
    public boolean isSuspendRecompute() {
        return suspendRecompute;
    }

    @Override
    public void setSuspendRecompute(boolean suspendRecompute) {
        this.suspendRecompute = suspendRecompute;
        if (!suspendRecompute) changed();
    }

    /** Locations are worked out when read; recompute tells the owner its place may have moved. */
    public void recompute() {
        if (owner != null) owner.positionChanged(this);
    }

    private void changed() {
        if (!suspendRecompute) recompute();
    }

    /** Takes size, anchor and offsets from another position. */
    public void set(PositionAPI other) {
        if (!(other instanceof Position)) {
            setSize(other.getWidth(), other.getHeight());
            setLocation(other.getX(), other.getY());
            return;
        }
        Position o = (Position) other;
        width = o.width;
        height = o.height;
        anchor = o.anchor;
        ax = o.ax;
        ay = o.ay;
        relativeTo = o.relativeTo;
        xAlignOffset = o.xAlignOffset;
        yAlignOffset = o.yAlignOffset;
        alignThisX = o.alignThisX;
        alignThisY = o.alignThisY;
        changed();
    }

    @Override
    public Position clone() {
        try {
            return (Position) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a screen point lies inside. */
    public boolean contains(float x, float y) {
        float left = getX();
        float bottom = getY();
        return x >= left && x <= left + width && y >= bottom && y <= bottom + height;
    }
}
