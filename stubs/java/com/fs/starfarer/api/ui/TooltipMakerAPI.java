/*
 * Stand-in for the game's com.fs.starfarer.api.ui.TooltipMakerAPI (the game cannot be had here): a
 * UI element that stacks paragraphs, headings, buttons, text fields, tables, grids and images
 * top-down and tracks the height used so far. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;
import java.util.List;

/**
 * Declares only signatures and holds no state, so nothing here tracks height or lays out
 * components; the nested TooltipCreator is the callback handed to addTooltipTo, which receives the
 * tooltip maker, whether it is expanded and the tooltipParam.
 */
public interface TooltipMakerAPI extends UIPanelAPI {

    interface TooltipCreator {
        boolean isTooltipExpandable(Object tooltipParam);

        float getTooltipWidth(Object tooltipParam);

        void createTooltip(TooltipMakerAPI tooltip, boolean expanded, Object tooltipParam);
    }

    enum TooltipLocation {
        LEFT,
        RIGHT,
        ABOVE,
        BELOW,
    }

    float getHeightSoFar();

    void setHeightSoFar(float height);

    float getWidthSoFar();

    UIComponentAPI getPrev();

    ScrollPanelAPI getExternalScroller();

    void setForceProcessInput(boolean forceProcessInput);

    float computeStringWidth(String text);

    // Fonts
    void setParaFont(String font);

    void setButtonFontDefault();

    void setButtonFontVictor10();

    void setButtonFontVictor14();

    void setButtonFontOrbitron20();

    void setButtonFontOrbitron20Bold();

    void setButtonFontOrbitron24();

    void setButtonFontOrbitron24Bold();

    void setAreaCheckboxFont(String font);

    void setGridFont(String font);

    // Text
    LabelAPI addPara(String text, float pad);

    LabelAPI addPara(String text, Color color, float pad);

    LabelAPI addSectionHeading(String text, Color color, Color bgColor, Alignment align, float pad);

    UIComponentAPI addSpacer(float height);

    // Controls
    ButtonAPI addButton(String text, Object data, Color base, Color bg, Alignment align, CutStyle style,
                        float width, float height, float pad);

    ButtonAPI addButton(String text, Object data, Color base, Color bg, float width, float height, float pad);

    ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright,
                              float width, float height, float pad, boolean leftAlign);

    TextFieldAPI addTextField(float width, float pad);

    TextFieldAPI addTextField(float width, float height, String font, float pad);

    UIComponentAPI addCustom(UIComponentAPI component, float pad);

    void addImage(String spriteName, float width, float height, float pad);

    void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location);

    void addTooltipTo(TooltipCreator creator, UIComponentAPI to, TooltipLocation location, boolean recreateEveryFrame);

    // Tables: the columns are header text and width, alternating; a row is alignment, color and
    // text for each cell.
    UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns);

    UIPanelAPI beginTable(Color base, Color dark, Color bright, float itemHeight, boolean withBorder,
                          boolean withHeader, Object... columns);

    Object addRow(Object... data);

    void setIdForAddedRow(Object id);

    void addTableHeaderTooltip(int column, String text);

    void addTable(String emptyText, int andMore, float pad);

    // Grids
    void setGridRowHeight(float height);

    void resetGridRowHeight();

    void beginGrid(float itemWidth, int columns, Color labelColor);

    void addToGrid(int x, int y, String label, String value, Color valueColor);

    void addGrid(float pad);

    // Ships and cargo
    void addShipList(int columns, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> members, float pad);

    void showShips(List<FleetMemberAPI> ships, int max, boolean sort, float pad);

    void showCargo(CargoAPI cargo, int max, boolean sort, float pad, float height, float width);
}
