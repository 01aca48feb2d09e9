/*
 * Stand-in for LunaLib's lunalib.lunaUI.elements.LunaElement (LunaLib cannot be had here): a custom
 * panel placed in a tooltip (parentElement), with an inner tooltip for its text, a background and
 * border, and handlers for click, hover and each frame; it is its panel's plugin. The panel is
 * made with the settings' createCustom and added to the parent tooltip; its inner tooltip fills it.
 * The pointer entering or leaving the panel calls the hover and hover-exit handlers, a left press
 * inside it the click handlers.
 */
package lunalib.lunaUI.elements;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class LunaElement implements CustomUIPanelPlugin {
    private final TooltipMakerAPI parentElement;
    private final float width;
    private final float height;
    private CustomPanelAPI elementPanel;
    private TooltipMakerAPI innerElement;
    private LabelAPI paragraph;
    private boolean hovering;

    private boolean enableTransparency;
    private boolean renderBackground = true;
    private boolean renderBorder = true;
    private float backgroundAlpha = 1f;
    private float borderAlpha = 1f;
    private Color backgroundColor = Color.BLACK;
    private Color borderColor = Color.WHITE;

    private final List<Function1<? super InputEventAPI, Unit>> clickHandlers = new ArrayList<>();
    private final List<Function1<? super InputEventAPI, Unit>> hoverHandlers = new ArrayList<>();
    private final List<Function1<? super InputEventAPI, Unit>> hoverExitHandlers = new ArrayList<>();
    private final List<Function1<? super Float, Unit>> advanceHandlers = new ArrayList<>();

    public LunaElement(TooltipMakerAPI tooltip, float width, float height) {
        this.parentElement = tooltip;
        this.width = width;
        this.height = height;
        elementPanel = Global.getSettings().createCustom(width, height, this);
        tooltip.addCustom(elementPanel, 0f);
        innerElement = elementPanel.createUIElement(width, height, false);
        elementPanel.addUIElement(innerElement);
    }

    public TooltipMakerAPI getParentElement() {
        return parentElement;
    }

    public CustomPanelAPI getElementPanel() {
        return elementPanel;
    }

    public TooltipMakerAPI getInnerElement() {
        return innerElement;
    }

    public LabelAPI getParagraph() {
        return paragraph;
    }

    public PositionAPI getPosition() {
        return elementPanel.getPosition();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isHovering() {
        return hovering;
    }

    // Text

    public void addText(String text) {
        paragraph = innerElement.addPara(text, 0f);
    }

    public void addText(String text, Color baseColor, Color highlightColor, List<String> highlights) {
        paragraph = innerElement.addPara(text, baseColor, 0f);
        paragraph.setHighlight(highlights.toArray(new String[0]));
        paragraph.setHighlightColor(highlightColor);
    }

    public void changeText(String text, List<String> highlights) {
        paragraph.setText(text);
        paragraph.setHighlight(highlights.toArray(new String[0]));
    }

    /** Centers the paragraph in the element, both ways. */
    public void centerText() {
        paragraph.setAlignment(Alignment.MID);
        float textHeight = paragraph.computeTextHeight(paragraph.getText());
        paragraph.getPosition().inTL(0f, (height - textHeight) / 2f);
    }

    // The stand-in has no sound.
    public void playClickSound() {
    }

    // Handlers

    public void onClick(Function1<? super InputEventAPI, Unit> handler) {
        clickHandlers.add(handler);
    }

    public void onHover(Function1<? super InputEventAPI, Unit> handler) {
        hoverHandlers.add(handler);
    }

    public void onHoverExit(Function1<? super InputEventAPI, Unit> handler) {
        hoverExitHandlers.add(handler);
    }

    public void advance(Function1<? super Float, Unit> handler) {
        advanceHandlers.add(handler);
    }

    // Appearance

    public boolean getEnableTransparency() {
        return enableTransparency;
    }

    public void setEnableTransparency(boolean enableTransparency) {
        this.enableTransparency = enableTransparency;
    }

    public boolean getRenderBackground() {
        return renderBackground;
    }

    public void setRenderBackground(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    public boolean getRenderBorder() {
        return renderBorder;
    }

    public void setRenderBorder(boolean renderBorder) {
        this.renderBorder = renderBorder;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public float getBorderAlpha() {
        return borderAlpha;
    }

    public void setBorderAlpha(float borderAlpha) {
        this.borderAlpha = borderAlpha;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    // CustomUIPanelPlugin: the element's panel calls these.

    @Override
    public void positionChanged(PositionAPI position) {
    }

    /**
     * Both render methods are empty in this stub, so the background and border colors, alphas and
     * render flags are only stored and nothing is drawn; LunaLib's LunaElement draws its
     * background and border with these settings.
     */
    @Override
    public void renderBelow(float alphaMult) {
    }

    @Override
    public void render(float alphaMult) {
    }

    @Override
    public void advance(float amount) {
        for (Function1<? super Float, Unit> handler : new ArrayList<>(advanceHandlers)) handler.invoke(amount);
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        PositionAPI p = elementPanel.getPosition();
        for (InputEventAPI event : events) {
            if (!event.isMouseEvent()) continue;
            boolean inside = event.getX() >= p.getX() && event.getX() <= p.getX() + p.getWidth()
                    && event.getY() >= p.getY() && event.getY() <= p.getY() + p.getHeight();
            if (inside && !hovering) {
                hovering = true;
                for (Function1<? super InputEventAPI, Unit> handler : new ArrayList<>(hoverHandlers)) handler.invoke(event);
            } else if (!inside && hovering) {
                hovering = false;
                for (Function1<? super InputEventAPI, Unit> handler : new ArrayList<>(hoverExitHandlers)) handler.invoke(event);
            }
            if (inside && !event.isConsumed() && event.isLMBDownEvent()) {
                for (Function1<? super InputEventAPI, Unit> handler : new ArrayList<>(clickHandlers)) handler.invoke(event);
            }
        }
    }

    @Override
    public void buttonPressed(Object buttonId) {
    }
}
