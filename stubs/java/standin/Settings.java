/*
 * Stand-in for the game's settings (the game cannot be had here): the files of the core game (the
 * invented data under stubs/data) and of each enabled mod (its folder), the spec lists read from
 * them, the mod manager, the screen size, UI panels, and common storage in a folder of the run
 * directory (<run dir>/saves/common).
 */
package standin;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;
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
import com.fs.starfarer.loading.specs.HullVariantSpec;
import com.fs.starfarer.ui.CustomPanel;
import com.fs.starfarer.ui.TextMetric;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Settings implements SettingsAPI {
    private final File coreFolder;
    private final File commonFolder;
    private final ModManager modManager = new ModManager();
    private final float screenWidth;
    private final float screenHeight;
    private final Map<String, WeaponSpec> weapons = new LinkedHashMap<>();
    private final Map<String, HullSpec> hulls = new LinkedHashMap<>();
    private final Map<String, WingSpec> wings = new LinkedHashMap<>();
    private final Map<String, HullModSpec> hullMods = new LinkedHashMap<>();
    private final Map<String, JSONObject> variantFiles = new LinkedHashMap<>();
    private final Map<String, HullVariantSpec> variants = new LinkedHashMap<>();
    private JSONObject gameSettings;

    public Settings(File coreFolder, File runFolder, float screenWidth, float screenHeight) {
        this.coreFolder = coreFolder;
        this.commonFolder = new File(runFolder, "saves/common");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public ModManager mods() {
        return modManager;
    }

    /** Reads the specs of the core game and the enabled mods. */
    public void loadSpecs() throws IOException {
        weapons.clear();
        hulls.clear();
        wings.clear();
        hullMods.clear();
        variantFiles.clear();
        variants.clear();
        loadSpecs(coreFolder, null);
        for (ModSpec mod : modManager.getEnabled()) loadSpecs(mod.getFolder(), mod);
        File file = new File(coreFolder, "data/config/settings.json");
        gameSettings = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
    }

    /** The rows of a CSV file of a folder with an id (blank ids and #-comments left out). */
    private static List<JSONObject> rows(File folder, String path) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        File file = new File(folder, path);
        if (!file.isFile()) return rows;
        JSONArray all = Csv.parse(Files.readString(file.toPath()));
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            String id = row.optString("id");
            if (!id.isBlank() && !id.startsWith("#")) rows.add(row);
        }
        return rows;
    }

    private void loadSpecs(File folder, ModSpecAPI mod) throws IOException {
        for (JSONObject row : rows(folder, "data/weapons/weapon_data.csv")) {
            weapons.put(row.getString("id"), new WeaponSpec(row, mod));
        }
        for (JSONObject row : rows(folder, "data/hullmods/hull_mods.csv")) {
            hullMods.put(row.getString("id"), new HullModSpec(row, mod));
        }
        for (JSONObject row : rows(folder, "data/hulls/wing_data.csv")) {
            wings.put(row.getString("id"), new WingSpec(row, mod));
        }
        Map<String, JSONObject> hullRows = new LinkedHashMap<>();
        for (JSONObject row : rows(folder, "data/hulls/ship_data.csv")) {
            String id = row.getString("id");
            String path = "data/hulls/" + id + ".ship";
            File shipFile = new File(folder, path);
            JSONObject ship = shipFile.isFile() ? new JSONObject(Files.readString(shipFile.toPath())) : new JSONObject();
            hullRows.put(id, row);
            hulls.put(id, new HullSpec(row, ship, path, mod));
        }
        File[] skins = new File(folder, "data/hulls/skins").listFiles((dir, name) -> name.endsWith(".skin"));
        if (skins != null) {
            java.util.Arrays.sort(skins);
            for (File skinFile : skins) {
                JSONObject skin = new JSONObject(Files.readString(skinFile.toPath()));
                HullSpec base = hulls.get(skin.getString("baseHullId"));
                if (base == null) continue;
                String path = "data/hulls/skins/" + skinFile.getName();
                File shipFile = new File(folder, base.getShipFilePath());
                JSONObject ship = shipFile.isFile() ? new JSONObject(Files.readString(shipFile.toPath())) : new JSONObject();
                JSONObject row = hullRows.containsKey(base.getHullId()) ? hullRows.get(base.getHullId()) : new JSONObject().put("id", base.getHullId());
                hulls.put(skin.getString("skinHullId"), new HullSpec(skin.getString("skinHullId"), row, ship, path, mod, skin));
            }
        }
        File[] variantsFiles = new File(folder, "data/variants").listFiles((dir, name) -> name.endsWith(".variant"));
        if (variantsFiles != null) {
            for (File file : variantsFiles) {
                JSONObject json = new JSONObject(Files.readString(file.toPath()));
                variantFiles.put(json.getString("variantId"), json);
            }
        }
    }

    // --- files ---

    private File folderOf(String modId) {
        ModSpec mod = modManager.get(modId);
        if (mod == null) throw new IllegalArgumentException("Mod " + modId + " is not enabled");
        return mod.getFolder();
    }

    private static String read(File folder, String path) throws IOException {
        File file = new File(folder, path);
        if (!file.isFile()) throw new RuntimeException("Error loading [" + file.getPath() + "] not found!!!");
        return Files.readString(file.toPath());
    }

    /** The copies of a file: the core's (if any) then each enabled mod's. */
    private List<File> copies(String path, boolean withMods) {
        List<File> files = new ArrayList<>();
        if (new File(coreFolder, path).isFile()) files.add(new File(coreFolder, path));
        if (withMods) {
            for (ModSpec mod : modManager.getEnabled()) {
                File file = new File(mod.getFolder(), path);
                if (file.isFile()) files.add(file);
            }
        }
        return files;
    }

    @Override
    public String loadText(String path, String modId) throws IOException {
        return read(folderOf(modId), path);
    }

    @Override
    public JSONObject loadJSON(String path, String modId) throws IOException, JSONException {
        return new JSONObject(read(folderOf(modId), path));
    }

    @Override
    public JSONObject loadJSON(String path, boolean withMods) throws IOException, JSONException {
        List<File> files = copies(path, withMods);
        if (files.isEmpty()) throw new FileNotFoundException(path);
        JSONObject merged = new JSONObject();
        for (File file : files) {
            JSONObject json = new JSONObject(Files.readString(file.toPath()));
            for (String key : json.keySet()) merged.put(key, json.get(key));
        }
        return merged;
    }

    @Override
    public JSONArray loadCSV(String path, String modId) throws IOException, JSONException {
        return Csv.parse(read(folderOf(modId), path));
    }

    @Override
    public JSONArray loadCSV(String path, boolean withMods) throws IOException, JSONException {
        List<File> files = copies(path, withMods);
        if (files.isEmpty()) throw new FileNotFoundException(path);
        JSONArray all = new JSONArray();
        for (File file : files) {
            JSONArray rows = Csv.parse(Files.readString(file.toPath()));
            for (int i = 0; i < rows.length(); i++) all.put(rows.get(i));
        }
        return all;
    }

    @Override
    public JSONArray getMergedSpreadsheetData(String idColumn, String path) throws IOException, JSONException {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        JSONArray rows = loadCSV(path, true);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            byId.put(row.optString(idColumn), row);
        }
        return new JSONArray(byId.values());
    }

    // --- common storage ---

    private File common(String path) {
        return new File(commonFolder, path);
    }

    @Override
    public boolean fileExistsInCommon(String path) {
        return common(path).isFile();
    }

    /**
     * The boolean argument is ignored in this stub. The same goes for writeJSONToCommon below.
     */
    @Override
    public JSONObject readJSONFromCommon(String path, boolean flag) throws IOException, JSONException {
        return new JSONObject(Files.readString(common(path).toPath()));
    }

    @Override
    public void writeJSONToCommon(String path, JSONObject json, boolean flag) throws IOException, JSONException {
        File file = common(path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json.toString(2));
    }

    // --- UI ---

    @Override
    public CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin) {
        return new CustomPanel(width, height, plugin);
    }

    @Override
    public float getScreenWidth() {
        return screenWidth;
    }

    @Override
    public float getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getScreenWidthPixels() {
        return Math.round(screenWidth * getScreenScaleMult());
    }

    @Override
    public int getScreenHeightPixels() {
        return Math.round(screenHeight * getScreenScaleMult());
    }

    /**
     * This stub always returns 1, so the pixel sizes above equal the screen size. The game returns
     * its UI scaling, which can differ from 1.
     */
    @Override
    public float getScreenScaleMult() {
        return 1f;
    }

    /** The image file of a path, looked up in the core and the enabled mods (last one wins). */
    private File findFile(String path) {
        List<File> files = copies(path, true);
        return files.isEmpty() ? null : files.get(files.size() - 1);
    }

    @Override
    public SpriteAPI getSprite(String path) {
        File file = path == null ? null : findFile(path);
        if (file == null) return new Sprite(0f, 0f);
        try {
            BufferedImage image = ImageIO.read(file);
            return image == null ? new Sprite(0f, 0f) : new Sprite(image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return new Sprite(0f, 0f);
        }
    }

    @Override
    public String getSpriteName(String category, String key) {
        JSONObject graphics = gameSettings.optJSONObject("graphics");
        JSONObject group = graphics == null ? null : graphics.optJSONObject(category);
        return group == null ? null : group.optString(key, null);
    }

    /**
     * This stub only checks that a copy of the file exists in the core or an enabled mod, and
     * nothing is loaded. The same goes for loadFont below. The game loads the texture or font.
     */
    @Override
    public void loadTexture(String path) throws IOException {
        if (findFile(path) == null) throw new FileNotFoundException(path);
    }

    @Override
    public void loadFont(String path) throws IOException {
        if (findFile(path) == null) throw new FileNotFoundException(path);
    }

    @Override
    public float computeStringWidth(String text, String font) {
        return TextMetric.width(text, font);
    }

    @Override
    public Color getBasePlayerColor() {
        return getColor("basePlayerColor");
    }

    @Override
    public Color getColor(String id) {
        JSONArray rgba = gameSettings.optJSONArray(id);
        if (rgba == null) throw new RuntimeException("Color " + id + " not found");
        return new Color(rgba.getInt(0), rgba.getInt(1), rgba.getInt(2), rgba.optInt(3, 255));
    }

    // --- settings values and strings ---

    @Override
    public String getString(String key) {
        if (!gameSettings.has(key)) throw new RuntimeException("Setting " + key + " not found");
        return String.valueOf(gameSettings.get(key));
    }

    @Override
    public String getString(String category, String key) {
        try {
            JSONObject strings = loadJSON("data/strings/strings.json", true);
            return strings.getJSONObject(category).getString(key);
        } catch (IOException | JSONException e) {
            throw new RuntimeException("String " + category + "/" + key + " not found", e);
        }
    }

    @Override
    public float getFloat(String key) {
        if (!gameSettings.has(key)) throw new RuntimeException("Setting " + key + " not found");
        return (float) gameSettings.getDouble(key);
    }

    @Override
    public String getVersionString() {
        return gameSettings.optString("gameVersion");
    }

    @Override
    public ModManagerAPI getModManager() {
        return modManager;
    }

    // --- specs ---

    @Override
    public WeaponSpecAPI getWeaponSpec(String weaponId) {
        WeaponSpec spec = weapons.get(weaponId);
        if (spec == null) throw new RuntimeException("Weapon spec [" + weaponId + "] not found");
        return spec;
    }

    @Override
    public FighterWingSpecAPI getFighterWingSpec(String wingId) {
        WingSpec spec = wings.get(wingId);
        if (spec != null) return spec;
        throw new RuntimeException("Fighter wing spec [" + wingId + "] not found");
    }

    @Override
    public ShipHullSpecAPI getHullSpec(String hullId) {
        HullSpec spec = hulls.get(hullId);
        if (spec != null) return spec;
        throw new RuntimeException("Hull spec [" + hullId + "] not found");
    }

    /**
     * This stub throws for every id because it loads no special item specs. The game returns the
     * spec of a known item.
     */
    @Override
    public SpecialItemSpecAPI getSpecialItemSpec(String itemId) {
        throw new RuntimeException("Special item spec [" + itemId + "] not found");
    }

    @Override
    public ShipVariantAPI getVariant(String variantId) {
        HullVariantSpec variant = variants.get(variantId);
        if (variant == null) {
            JSONObject json = variantFiles.get(variantId);
            if (json == null) throw new RuntimeException("Variant [" + variantId + "] not found");
            variant = HullVariantSpec.fromJSON(json);
            variants.put(variantId, variant);
        }
        return variant;
    }

    @Override
    public ShipVariantAPI createEmptyVariant(String variantId, ShipHullSpecAPI hullSpec) {
        return new HullVariantSpec(variantId, hullSpec);
    }

    @Override
    public Map<String, List<String>> getHullIdToVariantListMap() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (JSONObject json : variantFiles.values()) {
            map.computeIfAbsent(json.getString("hullId"), k -> new ArrayList<>()).add(json.getString("variantId"));
        }
        return map;
    }

    @Override
    public List<WeaponSpecAPI> getAllWeaponSpecs() {
        return new ArrayList<>(weapons.values());
    }

    @Override
    public List<FighterWingSpecAPI> getAllFighterWingSpecs() {
        return new ArrayList<>(wings.values());
    }

    @Override
    public List<HullModSpecAPI> getAllHullModSpecs() {
        return new ArrayList<>(hullMods.values());
    }

    @Override
    public List<ShipHullSpecAPI> getAllShipHullSpecs() {
        return new ArrayList<>(hulls.values());
    }

    @Override
    public Description getDescription(String id, Description.Type type) {
        try {
            JSONArray rows = loadCSV("data/strings/descriptions.csv", true);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (id.equals(row.optString("id")) && type.name().equals(row.optString("type"))) {
                    return new Description(id, type, row.optString("text1"), row.optString("text4"));
                }
            }
        } catch (IOException | JSONException e) {
            // no descriptions file: no description
        }
        return null;
    }
}
