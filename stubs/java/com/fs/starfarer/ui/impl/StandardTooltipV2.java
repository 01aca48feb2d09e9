/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.StandardTooltipV2 (the game cannot be
 * had here): the game's tooltip panel, the class behind TooltipMakerAPI. The mod implements its
 * nested interface o0 (the provider of the variant for a fleet member's stat tooltip).
 *
 * For now only the settings that are plain values are kept; adding content (paragraphs, buttons,
 * tables, ...) needs the stand-in UI core's labels, buttons and positions and is not built yet, so
 * those members throw UnsupportedOperationException.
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

    public StandardTooltipV2(float width) {
        this.width = width;
    }

    private static UnsupportedOperationException notBuilt() {
        return new UnsupportedOperationException("stand-in tooltip content is not built yet");
    }

    @Override
    public float getHeightSoFar() {
        return heightSoFar;
    }

    @Override
    public void setHeightSoFar(float height) {
        heightSoFar = height;
    }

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
        throw notBuilt();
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
        throw notBuilt();
    }

    @Override
    public LabelAPI addPara(String text, Color color, float pad) {
        throw notBuilt();
    }

    @Override
    public LabelAPI addSectionHeading(String text, Color color, Color bgColor, Alignment align, float pad) {
        throw notBuilt();
    }

    @Override
    public UIComponentAPI addSpacer(float height) {
        throw notBuilt();
    }

    @Override
    public ButtonAPI addButton(String text, Object data, Color base, Color bg, Alignment align, CutStyle style,
                               float width, float height, float pad) {
        throw notBuilt();
    }

    @Override
    public ButtonAPI addButton(String text, Object data, Color base, Color bg, float width, float height, float pad) {
        throw notBuilt();
    }

    @Override
    public ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright,
                                     float width, float height, float pad, boolean leftAlign) {
        throw notBuilt();
    }

    @Override
    public TextFieldAPI addTextField(float width, float pad) {
        throw notBuilt();
    }

    @Override
    public TextFieldAPI addTextField(float width, float height, String font, float pad) {
        throw notBuilt();
    }

    @Override
    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        throw notBuilt();
    }

    @Override
    public void addImage(String spriteName, float width, float height, float pad) {
        throw notBuilt();
    }

    @Override
    public void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location) {
        throw notBuilt();
    }

    @Override
    public void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location, boolean recreateEveryFrame) {
        throw notBuilt();
    }

    @Override
    public UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns) {
        throw notBuilt();
    }

    @Override
    public UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, boolean withBorder,
                                 boolean withHeader, Object... columns) {
        throw notBuilt();
    }

    @Override
    public Object addRow(Object... data) {
        throw notBuilt();
    }

    @Override
    public void setIdForAddedRow(Object id) {
        throw notBuilt();
    }

    @Override
    public void addTableHeaderTooltip(int column, String text) {
        throw notBuilt();
    }

    @Override
    public void addTable(String emptyText, int andMore, float pad) {
        throw notBuilt();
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
        throw notBuilt();
    }

    @Override
    public void addToGrid(int x, int y, String label, String value, Color valueColor) {
        throw notBuilt();
    }

    @Override
    public void addGrid(float pad) {
        throw notBuilt();
    }

    @Override
    public void addShipList(int columns, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> members, float pad) {
        throw notBuilt();
    }

    @Override
    public void showShips(List<FleetMemberAPI> ships, int max, boolean sort, float pad) {
        throw notBuilt();
    }

    @Override
    public void showCargo(CargoAPI cargo, int max, boolean sort, float pad, float height, float width) {
        throw notBuilt();
    }
}
