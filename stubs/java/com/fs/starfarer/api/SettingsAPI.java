/*
 * Stand-in for the game's com.fs.starfarer.api.SettingsAPI (the game cannot be had here): the game's
 * settings and data (reached through Global.getSettings()): custom UI panels, screen size, sprites,
 * fonts and text widths, the spec lists and look-ups, mod files (loadText/loadJSON/loadCSV and the
 * merged spreadsheets), the common storage, settings values and the mod manager.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.Description;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface SettingsAPI {
    // --- UI ---

    /** A new custom panel whose plugin (may be null) gets the panel's frames and input. */
    CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin);

    /** Screen size in UI units. */
    float getScreenWidth();

    float getScreenHeight();

    /** Screen size in pixels. */
    int getScreenWidthPixels();

    int getScreenHeightPixels();

    /** Pixels per UI unit. */
    float getScreenScaleMult();

    SpriteAPI getSprite(String path);

    /** The sprite path registered under category/key in the game's settings. */
    String getSpriteName(String category, String key);

    void loadTexture(String path) throws IOException;

    void loadFont(String path) throws IOException;

    float computeStringWidth(String text, String font);

    Color getBasePlayerColor();

    Color getColor(String id);

    // --- settings values and strings ---

    String getString(String key);

    String getString(String category, String key);

    float getFloat(String key);

    String getVersionString();

    ModManagerAPI getModManager();

    // --- specs ---

    WeaponSpecAPI getWeaponSpec(String weaponId);

    FighterWingSpecAPI getFighterWingSpec(String wingId);

    ShipHullSpecAPI getHullSpec(String hullId);

    SpecialItemSpecAPI getSpecialItemSpec(String itemId);

    ShipVariantAPI getVariant(String variantId);

    ShipVariantAPI createEmptyVariant(String variantId, ShipHullSpecAPI hullSpec);

    /** Variant ids by hull id. */
    Map<String, List<String>> getHullIdToVariantListMap();

    List<WeaponSpecAPI> getAllWeaponSpecs();

    List<FighterWingSpecAPI> getAllFighterWingSpecs();

    List<HullModSpecAPI> getAllHullModSpecs();

    List<ShipHullSpecAPI> getAllShipHullSpecs();

    Description getDescription(String id, Description.Type type);

    // --- files ---

    /** A file of the mod with the given id. */
    String loadText(String path, String modId) throws IOException;

    JSONObject loadJSON(String path, String modId) throws IOException, JSONException;

    /** withMods: whether the enabled mods' copies of the file are merged in. */
    JSONObject loadJSON(String path, boolean withMods) throws IOException, JSONException;

    /** A CSV file of the mod with the given id, one JSONObject per row keyed by column. */
    JSONArray loadCSV(String path, String modId) throws IOException, JSONException;

    JSONArray loadCSV(String path, boolean withMods) throws IOException, JSONException;

    /** The rows of a spreadsheet of the core game and every enabled mod, merged by idColumn. */
    JSONArray getMergedSpreadsheetData(String idColumn, String path) throws IOException, JSONException;

    // --- common storage (files shared by every save; the calls pass false when reading and true
    // when writing, and imply nothing more about the flag) ---

    boolean fileExistsInCommon(String path);

    JSONObject readJSONFromCommon(String path, boolean flag) throws IOException, JSONException;

    void writeJSONToCommon(String path, JSONObject json, boolean flag) throws IOException, JSONException;
}
