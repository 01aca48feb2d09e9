/*
 * Stand-in for the game's button component (the game cannot be had here): text, custom data,
 * enabled, checked (check boxes flip on a click), highlight. A left click inside an enabled button
 * consumes the event, then tells the plugin of the nearest custom panel above it (buttonPressed)
 * and the button's own click action, which the stand-in game's screens set. Its glow fades in while
 * the pointer is over it and out when it leaves. Its text is held by its title label, which its
 * renderer panel's renderer presents (getRendererPanel, getTitle).
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.util.FaderUtil;
import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.List;

public class Button extends c implements ButtonAPI {
    private final d title;
    private final RendererPanel rendererPanel;
    private Object customData;
    private final boolean checkbox;
    private boolean enabled = true;
    private boolean checked;
    private boolean highlighted;
    private Runnable onClick;
    private final FaderUtil glowFader = new FaderUtil(0f, 0.1f);

    public Button(String text, Object data, boolean checkbox) {
        this.title = new d(text, null, null);
        this.rendererPanel = new RendererPanel(new Renderer(this));
        this.customData = data;
        this.checkbox = checkbox;
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    @Override
    public String getText() {
        return title.getText();
    }

    @Override
    public void setText(String text) {
        title.setText(text);
    }

    /** The panel that draws the button: holds its renderer. */
    public RendererPanel getRendererPanel() {
        return rendererPanel;
    }

    public static class RendererPanel {
        private final Renderer renderer;

        RendererPanel(Renderer renderer) {
            this.renderer = renderer;
        }
    }

    /** Draws the button's face and its title label. */
    public static class Renderer {
        private final Button button;

        Renderer(Button button) {
            this.button = button;
        }

        public d getTitle() {
            return button.title;
        }

        public boolean isDisabled() {
            return !button.enabled;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public void highlight() {
        highlighted = true;
    }

    @Override
    public void unhighlight() {
        highlighted = false;
    }

    @Override
    public Object getCustomData() {
        return customData;
    }

    @Override
    public void setCustomData(Object data) {
        customData = data;
    }

    public boolean isCheckbox() {
        return checkbox;
    }

    public FaderUtil getGlowFader() {
        return glowFader;
    }

    public float getGlowAmount() {
        return glowFader.getBrightness();
    }

    @Override
    public void advance(float amount) {
        glowFader.advance(amount);
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        for (InputEventAPI event : events) {
            if (event.isMouseMoveEvent()) {
                if (position.contains(event.getX(), event.getY())) glowFader.fadeIn();
                else glowFader.fadeOut();
            }
            if (event.isConsumed() || !event.isLMBDownEvent()) continue;
            if (!position.contains(event.getX(), event.getY())) continue;
            event.consume();
            if (enabled) click();
        }
    }

    /** What a left click does. */
    public void click() {
        if (checkbox) checked = !checked;
        UIComponentAPI up = getParent();
        while (up != null && !(up instanceof CustomPanel)) up = up instanceof c ? ((c) up).getParent() : null;
        if (up != null && ((CustomPanel) up).getPlugin() != null) ((CustomPanel) up).getPlugin().buttonPressed(customData);
        if (onClick != null) onClick.run();
    }

    @Override
    public String describeText() {
        return title.getText();
    }

    @Override
    public String describeState() {
        return (checkbox ? (checked ? "checked " : "unchecked ") : "") + (enabled ? "enabled" : "disabled");
    }
}
