/*
 * Stand-in for the game's internal com.fs.starfarer.ui.g (the game cannot be had here): the game's
 * scroll panel. Its one content container holds what scrolls; the y offset moves the content up,
 * an overlay panel lies above it, and the vertical scroll state can be saved and restored.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.ScrollPanelAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;

public class g extends interfacenew implements ScrollPanelAPI {
    private final interfacenew contentContainer = new interfacenew();
    private final interfacenew overlay = new interfacenew();
    private float yOffset;
    private float savedYOffset;
    private boolean scrolling;

    public g(float width, float height) {
        position.setSize(width, height);
        addComponent(contentContainer);
        contentContainer.getPosition().setSize(width, height).inTL(0f, 0f);
        addComponent(overlay);
        overlay.getPosition().setSize(width, height).inTL(0f, 0f);
    }

    public UIPanelAPI getContentContainer() {
        return contentContainer;
    }

    /** Places content in the container, top left. */
    public void setContent(UIComponentAPI content) {
        contentContainer.addComponent(content);
        content.getPosition().inTL(0f, 0f);
    }

    /** Sizes the container to hold content of the given height. */
    public void setContentHeight(float height) {
        contentContainer.getPosition().setSize(position.getWidth(), Math.max(height, position.getHeight()));
        contentContainer.getPosition().inTL(0f, -yOffset);
    }

    public void addToOverlay(UIComponentAPI component) {
        overlay.addComponent(component);
    }

    @Override
    public float getYOffset() {
        return yOffset;
    }

    @Override
    public void setYOffset(float yOffset) {
        float max = Math.max(0f, contentContainer.getPosition().getHeight() - position.getHeight());
        this.yOffset = Math.max(0f, Math.min(max, yOffset));
        contentContainer.getPosition().inTL(0f, -this.yOffset);
    }

    public void saveVerticalScrollState() {
        savedYOffset = yOffset;
    }

    public void restoreVerticalScrollState() {
        setYOffset(savedYOffset);
    }

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        super.processInput(events);
        for (InputEventAPI event : events) {
            if (event.isConsumed() || !event.isMouseScrollEvent()) continue;
            if (!position.contains(event.getX(), event.getY())) continue;
            scrolling = true;
            setYOffset(yOffset - event.getEventValue() * 0.25f);
            scrolling = false;
            event.consume();
        }
    }
}
