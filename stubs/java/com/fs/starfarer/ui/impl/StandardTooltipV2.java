/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.StandardTooltipV2 (the game cannot be
 * had here): the game's tooltip panel, the class behind TooltipMakerAPI. The mod implements its
 * nested interface o0 (the provider of the variant for a fleet member's stat tooltip).
 *
 * Content is added top-down: each paragraph, heading, button, text field, image, custom component,
 * grid or table becomes a child placed below the one before (inTL at heightSoFar + pad), and
 * heightSoFar grows by its pad and height. With a scroller (createUIElement(..., true)) the tooltip
 * sits in the content container of a scroll panel (com.fs.starfarer.ui.g), its external scroller.
 */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.ScrollPanelAPI;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.loading.specs.HullVariantSpec;
import com.fs.starfarer.campaign.ui.UITable;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.Image;
import com.fs.starfarer.ui.TextField;
import com.fs.starfarer.ui.TextMetric;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.g;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.List;

public class StandardTooltipV2 extends interfacenew implements TooltipMakerAPI {

    // Hands the stat tooltip of a fleet member the variant to show.
    public interface o0 {
        HullVariantSpec o00000();
    }

    private final float width;
    private float heightSoFar;
    private UIComponentAPI prev;
    private ScrollPanelAPI externalScroller;
    private boolean forceProcessInput;
    private String paraFont;
    private String buttonFont;
    private String areaCheckboxFont;
    private String gridFont;
    private float gridRowHeight;
    private UITable table;
    private interfacenew grid;
    private float gridItemWidth;
    private int gridRows;

    public StandardTooltipV2(float width) {
        this.width = width;
        position.setSize(width, 0f);
    }

    /**
     * The stat tooltip of a fleet member: its name and hull, and of the variant the provider hands
     * (the member's own when there is no provider) the fitted weapons, wings and hull mods. The
     * third argument is not known from the mod (it passes null), so it is only taken.
     */
    public static StandardTooltipV2 createFleetMemberStatsTooltip(FleetMemberAPI member, o0 provider, Object extra) {
        com.fs.starfarer.api.combat.ShipVariantAPI variant = provider != null ? provider.o00000() : member.getVariant();
        StandardTooltipV2 tooltip = new StandardTooltipV2(400f);
        tooltip.addPara(member.getShipName() + ", " + variant.getHullSpec().getHullNameWithDashClass(), 0f);
        for (String slot : variant.getFittedWeaponSlots()) {
            tooltip.addPara(slot + ": " + variant.getWeaponSpec(slot).getWeaponName(), 2f);
        }
        List<String> wings = variant.getWings();
        for (int i = 0; i < wings.size(); i++) {
            if (wings.get(i) != null) tooltip.addPara("bay " + i + ": " + variant.getWing(i).getWingName(), 2f);
        }
        if (!variant.getHullMods().isEmpty()) tooltip.addPara("hull mods: " + String.join(", ", variant.getHullMods()), 2f);
        tooltip.getPosition().setSize(400f, tooltip.getHeightSoFar());
        return tooltip;
    }

    /** Uses a scroll panel of the given height as the external scroller. */
    public void useScroller(float height) {
        g scroller = new g(width, height);
        scroller.setContent(this);
        externalScroller = scroller;
    }

    /** What to place in a panel: the scroller if there is one, else the tooltip itself. */
    public UIComponentAPI outer() {
        return externalScroller != null ? externalScroller : this;
    }

    /** Places a component below the content so far. */
    private <T extends UIComponentAPI> T place(T component, float pad) {
        addComponent(component);
        component.getPosition().inTL(0f, heightSoFar + pad);
        heightSoFar += pad + component.getPosition().getHeight();
        prev = component;
        if (externalScroller instanceof g) ((g) externalScroller).setContentHeight(heightSoFar);
        return component;
    }

    private d label(String text, Color color, float pad) {
        d label = new d(text, paraFont, color);
        label.autoSizeToWidth(width);
        return place(label, pad);
    }

    @Override
    public float getHeightSoFar() {
        return heightSoFar;
    }

    @Override
    public void setHeightSoFar(float height) {
        heightSoFar = height;
    }

    /** The width the content flows in: the tooltip's own width. */
    @Override
    public float getWidthSoFar() {
        return width;
    }

    @Override
    public UIComponentAPI getPrev() {
        return prev;
    }

    @Override
    public ScrollPanelAPI getExternalScroller() {
        return externalScroller;
    }

    @Override
    public void setForceProcessInput(boolean forceProcessInput) {
        this.forceProcessInput = forceProcessInput;
    }

    @Override
    public float computeStringWidth(String text) {
        return TextMetric.width(text, paraFont);
    }

    @Override
    public void setParaFont(String font) {
        paraFont = font;
    }

    @Override
    public void setButtonFontDefault() {
        buttonFont = null;
    }

    @Override
    public void setButtonFontVictor10() {
        buttonFont = "graphics/fonts/victor10.fnt";
    }

    @Override
    public void setButtonFontVictor14() {
        buttonFont = "graphics/fonts/victor14.fnt";
    }

    @Override
    public void setButtonFontOrbitron20() {
        buttonFont = "graphics/fonts/orbitron20aa.fnt";
    }

    @Override
    public void setButtonFontOrbitron20Bold() {
        buttonFont = "graphics/fonts/orbitron20aabold.fnt";
    }

    @Override
    public void setButtonFontOrbitron24() {
        buttonFont = "graphics/fonts/orbitron24aa.fnt";
    }

    @Override
    public void setButtonFontOrbitron24Bold() {
        buttonFont = "graphics/fonts/orbitron24aabold.fnt";
    }

    @Override
    public void setAreaCheckboxFont(String font) {
        areaCheckboxFont = font;
    }

    @Override
    public void setGridFont(String font) {
        gridFont = font;
    }

    @Override
    public LabelAPI addPara(String text, float pad) {
        return label(text, null, pad);
    }

    @Override
    public LabelAPI addPara(String text, Color color, float pad) {
        return label(text, color, pad);
    }

    @Override
    public LabelAPI addSectionHeading(String text, Color color, Color bgColor, Alignment align, float pad) {
        // This stub ignores bgColor, so the heading is an ordinary wrapped label in the given
        // colour and alignment, whereas the game draws a section heading on a filled bar of the
        // background colour.
        d label = label(text, color, pad);
        label.setAlignment(align);
        return label;
    }

    @Override
    public UIComponentAPI addSpacer(float height) {
        c spacer = new c();
        spacer.getPosition().setSize(width, height);
        return place(spacer, 0f);
    }

    @Override
    public ButtonAPI addButton(String text, Object data, Color base, Color bg, Alignment align, CutStyle style,
                               float width, float height, float pad) {
        // This stub ignores the alignment and the cut style and builds a plain button, unlike the
        // game, whose button uses both for its text placement and corner shape.
        return addButton(text, data, base, bg, width, height, pad);
    }

    @Override
    public ButtonAPI addButton(String text, Object data, Color base, Color bg, float width, float height, float pad) {
        Button button = new Button(text, data, false);
        button.getPosition().setSize(width, height);
        return place(button, pad);
    }

    @Override
    public ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright,
                                     float width, float height, float pad, boolean leftAlign) {
        Button button = new Button(text, data, true);
        button.getPosition().setSize(width, height);
        return place(button, pad);
    }

    @Override
    public TextFieldAPI addTextField(float width, float pad) {
        return addTextField(width, TextMetric.lineHeight(paraFont) + 10f, paraFont, pad);
    }

    @Override
    public TextFieldAPI addTextField(float width, float height, String font, float pad) {
        return place(new TextField(width, height, font), pad);
    }

    @Override
    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        return place(component, pad);
    }

    @Override
    public void addImage(String spriteName, float width, float height, float pad) {
        place(new Image(spriteName, width, height), pad);
    }

    @Override
    public void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location) {
        addTooltipTo(creator, to, location, false);
    }

    @Override
    public void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location, boolean recreateEveryFrame) {
        // This stub ignores recreateEveryFrame, so the tooltip content is made only when it is
        // shown, whereas the game rebuilds it every frame when the flag is true.
        if (to instanceof c) ((c) to).setTooltip(0f, new CreatedTooltip(creator, location));
    }

    @Override
    public UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns) {
        return beginTable(base, dark, bright, itemHeight, true, true, columns);
    }

    @Override
    public UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, boolean withBorder,
                                 boolean withHeader, Object... columns) {
        table = new UITable(width, itemHeight, withHeader, columns);
        return table;
    }

    @Override
    public Object addRow(Object... data) {
        return table.addRow(data);
    }

    @Override
    public void setIdForAddedRow(Object id) {
        table.setIdForLastRow(id);
    }

    @Override
    public void addTableHeaderTooltip(int column, String text) {
        table.setHeaderTooltip(column, text);
    }

    @Override
    public void addTable(String emptyText, int andMore, float pad) {
        table.setEmptyText(emptyText);
        table.autoSizeToRows();
        place(table, pad);
    }

    @Override
    public void setGridRowHeight(float height) {
        gridRowHeight = height;
    }

    @Override
    public void resetGridRowHeight() {
        gridRowHeight = 0f;
    }

    @Override
    public void beginGrid(float itemWidth, int columns, Color labelColor) {
        grid = new interfacenew();
        gridItemWidth = itemWidth;
        gridRows = 0;
    }

    @Override
    public void addToGrid(int x, int y, String label, String value, Color valueColor) {
        float rowHeight = gridRowHeight > 0f ? gridRowHeight : TextMetric.lineHeight(gridFont);
        d cell = new d(label + " " + value, gridFont, valueColor);
        cell.getPosition().setSize(gridItemWidth, rowHeight);
        grid.addComponent(cell);
        cell.getPosition().inTL(x * gridItemWidth, y * rowHeight);
        gridRows = Math.max(gridRows, y + 1);
        grid.getPosition().setSize(width, gridRows * rowHeight);
    }

    @Override
    public void addGrid(float pad) {
        place(grid, pad);
    }

    @Override
    public void addShipList(int columns, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> members, float pad) {
        // This stub places one image of columns by rows icons in size, named only by the member
        // count, whereas the game draws each member's ship icon in the grid.
        place(new Image("ships:" + members.size(), columns * iconSize, rows * iconSize), pad);
    }

    @Override
    public void showShips(List<FleetMemberAPI> ships, int max, boolean sort, float pad) {
        int shown = Math.min(max, ships.size());
        place(new Image("ships:" + shown, width, 64f), pad);
    }

    @Override
    public void showCargo(CargoAPI cargo, int max, boolean sort, float pad, float height, float width) {
        // This stub places one image of the given size and ignores max and sort, whereas the game
        // shows the cargo's stacks as icons, up to max of them.
        place(new Image("cargo", width, height), pad);
    }
}
