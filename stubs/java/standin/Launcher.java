/*
 * The stand-in game's launcher (the host's part; the game cannot be had here): loads the mod folder's
 * mod_info.json, enables the mod and the stand-in mods under stubs/mods, creates the mod plugin by
 * its class name, calls onApplicationLoad and shows the title screen; then reads commands, one a
 * line, from standard input or the file given as the first argument, and prints what the screen
 * shows as text. Commands: title, new-game, tab refit|cargo|none (refit also on the title screen), production, slot <id>, bay <n>,
 * hullmods, click <text>, click-at <x> <y>, hover <text>, type <text>, key <name> down|up, set <key> <value>,
 * frames <n>, screen, quit. Combat is standin.combat.Combats: the title combat runs each title frame; the
 * refit screen's Run simulation starts a simulation, run each frame until its state goes back.
 */
package standin;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.listeners.CampaignInputListener;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.refit.BayButton;
import com.fs.starfarer.coreui.refit.RefitPanel;
import com.fs.starfarer.coreui.refit.RefitTab;
import com.fs.starfarer.coreui.refit.SlotButton;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.impl.CreatedTooltip;
import com.fs.starfarer.ui.impl.StandardTooltipV2;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.BaseGameState;
import com.fs.starfarer.combat.CombatState;
import com.fs.state.AppDriver;
import com.fs.state.AppState;
import lunalib.lunaSettings.LunaSettings;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.combat.Combats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Launcher {
    /**
     * Each frame advances by exactly this fixed step, whatever real time has passed, while the
     * game passes each frame's real elapsed time.
     */
    private static final float FRAME = 1f / 60f;
    private static final float SCREEN_W = 1920f;
    private static final float SCREEN_H = 1080f;

    private final File modFolder;
    private final Settings settings;
    private final ModSpec mod;
    private final AppDriver driver = AppDriver.getInstance();
    private final GameStates.TitleState title = new GameStates.TitleState(SCREEN_W, SCREEN_H);
    private final GameStates.CampaignState campaign = new GameStates.CampaignState(SCREEN_W, SCREEN_H);
    private final interfacenew combatScreen = new interfacenew();
    private com.fs.starfarer.combat.CombatEngine messagesOf;
    private int shownMessages;
    private final List<InputEventAPI> pending = new ArrayList<>();
    private BaseModPlugin plugin;
    private final List<BaseModPlugin> otherPlugins = new ArrayList<>();
    private Sector sector;
    /** The refit screen reached from the title screen (missions, simulator): its fleet and core UI. */
    private Fleet titleFleet;
    private CoreUI titleCore;
    private c tooltipOwner;
    private StandardTooltipV2 shownTooltip;
    private RefitTab refitTab;
    private float mouseX;
    private float mouseY;
    private boolean shift;
    private boolean ctrl;
    private boolean alt;

    public Launcher(File modFolder) throws Exception {
        this.modFolder = modFolder;
        File core = new File(modFolder, "stubs");
        settings = new Settings(core, new File(System.getProperty("user.dir")), SCREEN_W, SCREEN_H);
        mod = ModSpec.read(modFolder);
        settings.mods().enable(mod);
        File[] others = new File(modFolder, "stubs/mods").listFiles(File::isDirectory);
        if (others != null) {
            java.util.Arrays.sort(others);
            for (File other : others) if (new File(other, "mod_info.json").isFile()) settings.mods().enable(ModSpec.read(other));
        }
        File[] examples = new File(modFolder, "examples").listFiles(File::isDirectory); // example mods, as a player adds mods
        if (examples != null) for (File example : examples) if (new File(example, "mod_info.json").isFile()) settings.mods().enable(ModSpec.read(example));
        settings.loadSpecs();
        Global.setSettings(settings);
        Global.setFactory(new Factory());
        driver.addState(title);
        driver.addState(campaign);
    }

    private void loadLunaSettings() {
        for (ModSpec each : settings.mods().getEnabled()) {
            File csv = new File(each.getFolder(), "data/config/LunaSettings.csv");
            if (!csv.isFile()) continue;
            try {
                JSONArray rows = Csv.parse(Files.readString(csv.toPath()));
                LunaSettings.load(each.getId(), rows, new File(System.getProperty("user.dir"), "saves/common/LunaSettings/" + each.getId() + ".json"));
            } catch (Exception e) {
                System.out.println("LunaSettings of " + each.getId() + " failed: " + e);
            }
        }
    }

    /** Creates the mod plugin by class name and calls onApplicationLoad. */
    public void start() {
        keyboard(0, false);
        loadLunaSettings();
        String pluginClass = mod.getModPlugin();
        System.out.println("mod " + mod.getId() + " " + mod.getVersion() + ", plugin " + pluginClass);
        try {
            plugin = (BaseModPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.onApplicationLoad();
            System.out.println("onApplicationLoad done");
        } catch (Throwable e) {
            System.out.println("plugin failed: " + e);
        }
        for (ModSpec each : settings.mods().getEnabled()) {
            if (each == mod || each.getModPlugin() == null) continue;
            try {
                BaseModPlugin other = (BaseModPlugin) Class.forName(each.getModPlugin()).getDeclaredConstructor().newInstance();
                other.onApplicationLoad();
                otherPlugins.add(other);
            } catch (Throwable e) {
                System.out.println("plugin of " + each.getId() + " failed: " + e);
            }
        }
        title();
    }

    private void title() {
        Combats.leave();
        driver.setCurrentState(title.getId());
        Global.setCurrentState(GameState.TITLE);
        Global.setSector(null);
        sector = null;
        refitTab = null;
        try {
            com.fs.starfarer.combat.CombatEngine engine = Combats.title();
            for (com.fs.starfarer.combat.CombatMap.Entry entry : engine.getCombatMap().String()) {
                System.out.println("combat plugin " + entry.getPlugin().getClass().getName());
            }
        } catch (RuntimeException e) {
            System.out.println("title combat failed: " + e);
        }
        System.out.println("title screen");
    }

    private void newGame() {
        Combats.leave();
        Combats.endTitle();
        sector = new Sector();
        try {
            sector.setPlayerFleet(playerFleet());
            sector.setEconomy(new Economy(settings.loadJSON("data/config/settings.json", false).optJSONArray("standinMarkets")));
        } catch (Exception e) {
            System.out.println("player fleet or markets failed: " + e);
        }
        Global.setSector(sector);
        campaign.getCore().clearChildren();
        driver.setCurrentState(campaign.getId());
        Global.setCurrentState(GameState.CAMPAIGN);
        sector.setPaused(true);
        if (plugin != null) {
            try {
                plugin.onGameLoad(true);
                System.out.println("onGameLoad(true) done");
            } catch (Throwable e) {
                System.out.println("onGameLoad failed: " + e);
            }
        }
        for (BaseModPlugin other : otherPlugins) {
            try {
                other.onGameLoad(true);
            } catch (Throwable e) {
                System.out.println("onGameLoad of " + other.getClass().getName() + " failed: " + e);
            }
        }
        System.out.println("campaign, paused");
    }

    /** The player's fleet and cargo of a new game, from the core settings (standinPlayerFleet, standinPlayerCargo). */
    private Fleet playerFleet() throws Exception {
        JSONObject gameSettings = settings.loadJSON("data/config/settings.json", false);
        Fleet fleet = new Fleet();
        JSONArray variants = gameSettings.getJSONArray("standinPlayerFleet");
        for (int i = 0; i < variants.length(); i++) {
            fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP,
                    settings.getVariant(variants.getString(i)).clone()));
        }
        JSONObject cargo = gameSettings.optJSONObject("standinPlayerCargo");
        JSONObject weapons = cargo == null ? null : cargo.optJSONObject("weapons");
        if (weapons != null) for (String id : weapons.keySet()) fleet.getCargo().addWeapons(id, weapons.getInt(id));
        JSONObject fighters = cargo == null ? null : cargo.optJSONObject("fighters");
        if (fighters != null) for (String id : fighters.keySet()) fleet.getCargo().addFighters(id, fighters.getInt(id));
        return fleet;
    }

    /** The fleet being refit: the player's in the campaign, the title screen's otherwise. */
    private com.fs.starfarer.api.fleet.FleetDataAPI refitFleetData() {
        return sector != null ? sector.getPlayerFleet().getFleetData() : titleFleet.getFleetData();
    }

    private RefitTab buildRefitTab(interfacenew core) {
        List<FleetMemberAPI> members = refitFleetData().getMembersListCopy();
        RefitPanel panel = new RefitPanel(members, member -> {
            ShipHullSpecAPI hull = member.getVariant().getHullSpec();
            return hull instanceof HullSpec ? ((HullSpec) hull).getAllWeaponSlotsCopy() : new ArrayList<>();
        }, member -> {
            ShipHullSpecAPI hull = member.getVariant().getHullSpec();
            return hull instanceof HullSpec ? ((HullSpec) hull).getFighterBays() : 0;
        }, core, settings.getAllWeaponSpecs(), settings.getAllFighterWingSpecs(),
                new CargoInventory(false), new CargoInventory(true), SCREEN_W, SCREEN_H - 40f);
        return new RefitTab(panel, SCREEN_W, SCREEN_H - 40f);
    }

    /** The player's cargo as the refit panel's inventory of weapons or wings. */
    private class CargoInventory implements RefitPanel.Inventory {
        private final boolean wings;

        CargoInventory(boolean wings) {
            this.wings = wings;
        }

        private Cargo cargo() {
            return (Cargo) (sector != null ? sector.getPlayerFleet().getCargo() : titleFleet.getCargo());
        }

        @Override
        public float count(String id) {
            return wings ? cargo().getNumFighters(id) : cargo().getNumWeapons(id);
        }

        @Override
        public void take(String id) {
            if (wings) cargo().removeFighters(id, 1);
            else cargo().removeWeapons(id, 1);
        }

        @Override
        public void put(String id) {
            if (wings) cargo().addFighters(id, 1);
            else cargo().addWeapons(id, 1);
        }
    }

    private void tab(String which) throws Exception {
        if (sector == null && driver.getCurrentState() == title && which.equals("refit")) {
            titleRefit();
            return;
        }
        if (sector == null) {
            System.out.println("no game: new-game first");
            return;
        }
        if (refitTab != null) {
            campaign.getCore().removeComponent(refitTab);
            refitTab = null;
        }
        switch (which) {
            case "refit":
                sector.openCoreTab(CoreUITabId.REFIT);
                refitTab = buildRefitTab(campaign.getCore());
                campaign.getCore().addComponent(refitTab);
                refitTab.getPosition().inTL(0f, 40f);
                break;
            case "cargo":
                sector.openCoreTab(CoreUITabId.CARGO);
                CargoTab.open(sector, campaign.getCore());
                break;
            default:
                sector.openCoreTab(null);
        }
    }

    /** The refit screen of the title screen, for a new copy of the starting fleet, on its own core UI. */
    private void titleRefit() throws Exception {
        titleFleet = playerFleet();
        if (titleCore == null) {
            titleCore = new CoreUI();
            titleCore.getPosition().setSize(SCREEN_W, SCREEN_H);
            title.getScreenPanel().addComponent(titleCore);
            titleCore.getPosition().inTL(0f, 0f);
        }
        titleCore.clearChildren();
        refitTab = buildRefitTab(titleCore);
        titleCore.addComponent(refitTab);
        refitTab.getPosition().inTL(0f, 40f);
    }

    private interfacenew root() {
        if (driver.getCurrentState() instanceof CombatState) return combatScreen;
        return driver.getCurrentState() == campaign ? campaign.getCore() : title.getScreenPanel();
    }

    /** One frame: input, then the sector's scripts, then the screen's components. */
    private void frame() {
        List<InputEventAPI> events = new ArrayList<>(pending);
        pending.clear();
        com.fs.starfarer.ui.CustomPanel.newFrame();
        interfacenew root = root();
        if (sector != null && driver.getCurrentState() == campaign) {
            for (CampaignInputListener listener : sector.getListenerManager().getListeners(CampaignInputListener.class)) listener.processCampaignInputPreCore(events);
        }
        if (!events.isEmpty()) root.processInput(events);
        if (sector != null && driver.getCurrentState() == campaign) sector.advance(FRAME);
        if (driver.getCurrentState() == title || driver.getCurrentState() instanceof CombatState) Combats.advance(FRAME, events);
        printCombatMessages();
        root.advance(FRAME);
        if (driver.switchIfAsked()) {
            AppState now = driver.getCurrentState();
            if (!(now instanceof CombatState)) Combats.leave();
            Global.setCurrentState(now == title ? GameState.TITLE : now == campaign ? GameState.CAMPAIGN : GameState.COMBAT);
            if (now instanceof BaseGameState) ((BaseGameState) now).entered();
            System.out.println("state: " + now.getId());
        }
        updateTooltip();
    }

    /** Prints the messages the running simulation's combat UI got since the last frame, as they show. */
    private void printCombatMessages() {
        com.fs.starfarer.combat.CombatEngine engine = Combats.currentSimulation();
        if (engine != messagesOf) shownMessages = 0;
        messagesOf = engine;
        if (engine == null || !(engine.getCombatUI() instanceof standin.combat.CombatUI)) return;
        List<String> messages = ((standin.combat.CombatUI) engine.getCombatUI()).getMessages();
        for (; shownMessages < messages.size(); shownMessages++) System.out.println("combat message: " + messages.get(shownMessages));
    }

    /** The topmost visible component under the pointer that has a tooltip, or null. */
    private c tooltipTarget() {
        List<UIComponentAPI> all = shown();
        for (int i = all.size() - 1; i >= 0; i--) {
            UIComponentAPI component = all.get(i);
            if (component == shownTooltip || !(component instanceof c) || ((c) component).getTooltip() == null) continue;
            com.fs.starfarer.ui.Position p = (com.fs.starfarer.ui.Position) component.getPosition();
            if (p.contains(mouseX, mouseY)) return (c) component;
        }
        return null;
    }

    /** Shows the tooltip of what lies under the pointer, beside it, on top of the screen. */
    private void updateTooltip() {
        c target = tooltipTarget();
        if (target == tooltipOwner) return;
        if (shownTooltip != null && shownTooltip.getParent() != null) ((interfacenew) shownTooltip.getParent()).removeComponent(shownTooltip);
        shownTooltip = null;
        tooltipOwner = target;
        if (target == null) return;
        Object tooltip = target.getTooltip();
        StandardTooltipV2 shown;
        if (tooltip instanceof CreatedTooltip) {
            shown = ((CreatedTooltip) tooltip).create(false);
        } else if (tooltip instanceof StandardTooltipV2Expandable) {
            shown = (StandardTooltipV2) tooltip;
            if (shown.getChildrenCopy().isEmpty()) {
                ((StandardTooltipV2Expandable) shown).createImpl(false);
                shown.getPosition().setSize(shown.getPosition().getWidth(), shown.getHeightSoFar());
            }
        } else if (tooltip instanceof StandardTooltipV2) {
            shown = (StandardTooltipV2) tooltip;
        } else {
            return;
        }
        root().addComponent(shown);
        shown.getPosition().setSize(shown.getPosition().getWidth(), Math.max(shown.getPosition().getHeight(), shown.getHeightSoFar()));
        com.fs.starfarer.api.ui.PositionAPI t = target.getPosition();
        float w = shown.getPosition().getWidth();
        float h = shown.getPosition().getHeight();
        String side = target.getTooltipSide() == null ? "BELOW" : target.getTooltipSide();
        float x = side.equals("LEFT") ? t.getX() - w - 5f : side.equals("RIGHT") ? t.getX() + t.getWidth() + 5f : t.getX();
        float y = side.equals("ABOVE") ? t.getY() + t.getHeight() + 5f : side.equals("BELOW") ? t.getY() - h - 5f : t.getY();
        shown.getPosition().setLocation(x, y);
        shownTooltip = shown;
    }

    private void collect(UIComponentAPI component, List<UIComponentAPI> out) {
        if (component.getOpacity() <= 0f) return;
        out.add(component);
        if (component instanceof interfacenew) {
            for (UIComponentAPI child : ((interfacenew) component).getChildrenCopy()) collect(child, out);
        } else {
            for (UIComponentAPI child : childrenOf(component)) collect(child, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<UIComponentAPI> childrenOf(Object component) {
        try {
            Object children = component.getClass().getMethod("getChildrenCopy").invoke(component);
            return children instanceof List ? (List<UIComponentAPI>) children : List.of();
        } catch (ReflectiveOperationException e) {
            return List.of();
        }
    }

    private static String text(UIComponentAPI component) {
        if (component instanceof c) return ((c) component).describeText();
        for (String getter : new String[]{"getText"}) {
            try {
                Object value = component.getClass().getMethod(getter).invoke(component);
                if (value != null) return value.toString();
            } catch (ReflectiveOperationException ignored) {
                // not a text component
            }
        }
        return null;
    }

    private void screen() {
        com.fs.starfarer.combat.CombatEngine engine = Combats.currentSimulation();
        if (engine != null && driver.getCurrentState() instanceof CombatState) {
            System.out.printf("combat (simulation) %.1fs%n", engine.getElapsedTime());
            for (ShipAPI ship : engine.getShips()) {
                System.out.printf("  ship %s side %d hull %.0f/%.0f%s%n", ship.getVariant().getHullVariantId(), ship.getOwner(),
                        ship.getHitpoints(), ship.getMaxHitpoints(), ship.isAlive() ? "" : " destroyed");
            }
            for (String message : ((standin.combat.CombatUI) engine.getCombatUI()).getMessages()) System.out.println("  message: " + message);
        }
        print(root(), 0);
        for (com.fs.starfarer.ui.CustomPanel panel : com.fs.starfarer.ui.CustomPanel.handDriven()) {
            System.out.println("drawn by a plugin:");
            print(panel, 1);
        }
    }

    private void print(UIComponentAPI component, int depth) {
        if (component.getOpacity() <= 0f) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth));
        line.append(component.getClass().getName().replaceFirst("^com\\.fs\\.starfarer\\.", ""));
        com.fs.starfarer.api.ui.PositionAPI p = component.getPosition();
        if (p != null) line.append(String.format(" [%.0f,%.0f %.0fx%.0f]", p.getX(), p.getY(), p.getWidth(), p.getHeight()));
        String text = text(component);
        if (text != null && !text.isEmpty()) line.append(" \"").append(text).append('"');
        String state = component instanceof c ? ((c) component).describeState() : null;
        if (state != null) line.append(" (").append(state).append(')');
        System.out.println(line);
        List<UIComponentAPI> children = component instanceof interfacenew
                ? ((interfacenew) component).getChildrenCopy() : childrenOf(component);
        for (UIComponentAPI child : children) print(child, depth + 1);
    }

    /** What the screen shows, bottom first: the root's tree, then the panels plugins draw by hand. */
    private List<UIComponentAPI> shown() {
        List<UIComponentAPI> all = new ArrayList<>();
        collect(root(), all);
        for (com.fs.starfarer.ui.CustomPanel panel : com.fs.starfarer.ui.CustomPanel.handDriven()) collect(panel, all);
        return all;
    }

    private UIComponentAPI find(String wanted) {
        List<UIComponentAPI> all = shown();
        UIComponentAPI partial = null;
        for (int i = all.size() - 1; i >= 0; i--) {
            String text = text(all.get(i));
            if (text == null) continue;
            if (text.equals(wanted)) return all.get(i);
            if (partial == null && text.contains(wanted)) partial = all.get(i);
        }
        return partial;
    }

    /** The LWJGL keyboard state that the mod reads with Keyboard.isKeyDown: created, with the key command's key down or up. */
    private static void keyboard(int code, boolean down) {
        try {
            // LWJGL 2's Keyboard.isKeyDown throws until the keyboard is created, and it reads
            // keyDownBuffer, which normally only Keyboard.poll fills from the display. Setting
            // both fields by reflection lets isKeyDown answer without a window.
            java.lang.reflect.Field created = org.lwjgl.input.Keyboard.class.getDeclaredField("created");
            created.setAccessible(true);
            created.setBoolean(null, true);
            java.lang.reflect.Field buffer = org.lwjgl.input.Keyboard.class.getDeclaredField("keyDownBuffer");
            buffer.setAccessible(true);
            ((java.nio.ByteBuffer) buffer.get(null)).put(code, (byte) (down ? 1 : 0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void mouse(InputEvent.Kind kind, int button) {
        pending.add(new InputEvent(kind, mouseX, mouseY, button, '\0', shift, ctrl, alt));
    }

    private boolean pointAt(String text) {
        UIComponentAPI target = find(text);
        if (target == null) {
            System.out.println("nothing shows \"" + text + "\"");
            return false;
        }
        mouseX = target.getPosition().getCenterX();
        mouseY = target.getPosition().getCenterY();
        mouse(InputEvent.Kind.MOUSE_MOVE, -1);
        return true;
    }

    private static int keyCode(String name) {
        try {
            return org.lwjgl.input.Keyboard.getKeyIndex(name.toUpperCase());
        } catch (Throwable e) {
            return 0;
        }
    }

    private boolean run(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String command = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        switch (command) {
            case "":
            case "#":
                break;
            case "title": title(); break;
            case "new-game": newGame(); break;
            case "tab": tab(arg); break;
            case "slot": {
                SlotButton button = refitTab == null || refitTab.getRefitPanel().getShipDisplay() == null ? null : refitTab.getRefitPanel().getShipDisplay().getSlotButton(arg);
                if (button == null) System.out.println("no slot " + arg + " (tab refit first)");
                else refitTab.getRefitPanel().openWeaponPicker(button);
                break;
            }
            case "bay": {
                BayButton button = refitTab == null || refitTab.getRefitPanel().getShipDisplay() == null ? null
                        : refitTab.getRefitPanel().getShipDisplay().getBayButton(Integer.parseInt(arg));
                if (button == null) System.out.println("no bay " + arg + " (tab refit first)");
                else refitTab.getRefitPanel().openWingPicker(button);
                break;
            }
            case "hullmods":
                if (refitTab == null) System.out.println("no refit tab (tab refit first)");
                else com.fs.starfarer.coreui.refit.ModPickerDialogV3.open(refitTab.getRefitPanel(), root());
                break;
            case "production":
                if (sector == null) System.out.println("no game: new-game first");
                else InteractionDialog.openProduction(sector.getCampaignUI(), campaign.getCore());
                break;
            case "click":
                if (pointAt(arg)) {
                    mouse(InputEvent.Kind.MOUSE_DOWN, 0);
                    mouse(InputEvent.Kind.MOUSE_UP, 0);
                    frame();
                }
                break;
            case "click-at": { // a click at screen coordinates x y, for what shows no text (an empty text field)
                String[] xy = arg.split("\\s+");
                mouseX = Float.parseFloat(xy[0]);
                mouseY = Float.parseFloat(xy[1]);
                mouse(InputEvent.Kind.MOUSE_MOVE, -1);
                mouse(InputEvent.Kind.MOUSE_DOWN, 0);
                mouse(InputEvent.Kind.MOUSE_UP, 0);
                frame();
                break;
            }
            case "hover":
                if (pointAt(arg)) frame();
                break;
            case "type":
                for (char ch : arg.toCharArray()) {
                    int code = keyCode(ch == ' ' ? "SPACE" : String.valueOf(Character.toUpperCase(ch)));
                    pending.add(new InputEvent(InputEvent.Kind.KEY_DOWN, mouseX, mouseY, code, ch, shift, ctrl, alt));
                    pending.add(new InputEvent(InputEvent.Kind.KEY_UP, mouseX, mouseY, code, ch, shift, ctrl, alt));
                }
                frame();
                break;
            case "key": {
                String[] keyParts = arg.split("\\s+");
                boolean down = keyParts.length < 2 || keyParts[1].equals("down");
                String name = keyParts[0].toUpperCase();
                if (name.contains("SHIFT")) shift = down;
                if (name.contains("CONTROL") || name.contains("CTRL")) ctrl = down;
                if (name.contains("MENU") || name.contains("ALT")) alt = down;
                keyboard(keyCode(name), down);
                pending.add(new InputEvent(down ? InputEvent.Kind.KEY_DOWN : InputEvent.Kind.KEY_UP, mouseX, mouseY,
                        keyCode(name), '\0', shift, ctrl, alt));
                frame();
                break;
            }
            case "set": {
                String[] kv = arg.split("\\s+", 2);
                LunaSettings.set(mod.getId(), kv[0], kv.length > 1 ? kv[1] : "");
                System.out.println("set " + kv[0]);
                break;
            }
            case "frames": {
                int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < n; i++) frame();
                break;
            }
            case "screen": screen(); break;
            case "quit": return false;
            default: System.out.println("unknown command: " + command);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Launcher launcher = new Launcher(new File(System.getProperty("standin.mod", ".")).getAbsoluteFile());
        launcher.start();
        try (Reader source = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in);
             BufferedReader in = new BufferedReader(source)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("> " + line);
                try {
                    if (!launcher.run(line)) break;
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
            }
        }
    }
}
