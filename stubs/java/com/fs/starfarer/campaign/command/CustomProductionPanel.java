/*
 * Stand-in for the game's custom production panel (the game cannot be had here): tab buttons for
 * ships, weapons and fighters over the three blueprint browsers (one shown at a time), and beside
 * the tab buttons the order: each item with how many are ordered. Clicking a browser's row adds one of it.
 * getDelegate gives the delegate the panel was opened for; in picker mode the browsers pick
 * blueprints instead of producing (the stand-in opens it for production).
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomProductionPanel extends interfacenew {
    private static final float TABS = 40f;

    private final CustomProductionPickerDelegate delegate;
    private final boolean pickerMode;
    private final List<BlueprintBrowser> browsers = new ArrayList<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, BlueprintBrowser> owners = new LinkedHashMap<>();
    private final d orderLabel = new d("", null, null);

    public CustomProductionPanel(CustomProductionPickerDelegate delegate, boolean pickerMode, float width, float height) {
        this.delegate = delegate;
        this.pickerMode = pickerMode;
        position.setSize(width, height);
        BlueprintBrowser.Mode mode = pickerMode ? BlueprintBrowser.Mode.PICKER : BlueprintBrowser.Mode.PRODUCTION;
        float browserWidth = width;
        float browserHeight = height - TABS;
        browsers.add(new ShipBlueprintBrowser(this, mode, browserWidth, browserHeight));
        browsers.add(new WeaponBlueprintBrowser(this, mode, browserWidth, browserHeight));
        browsers.add(new FighterBlueprintBrowser(this, mode, browserWidth, browserHeight));
        String[] titles = {"Ships", "Weapons", "Fighters"};
        for (int i = 0; i < browsers.size(); i++) {
            int index = i;
            Button tab = new Button(titles[i], "tab" + i, false);
            tab.setOnClick(() -> showBrowser(index));
            addComponent(tab);
            tab.getPosition().setSize(150f, 30f).inTL(i * 160f, 0f);
            addComponent(browsers.get(i));
            browsers.get(i).getPosition().inTL(0f, TABS);
        }
        d orderTitle = new d("Order", null, null);
        addComponent(orderTitle);
        orderTitle.getPosition().inTL(titles.length * 160f + 20f, 5f);
        addComponent(orderLabel);
        orderLabel.getPosition().inTL(titles.length * 160f + 80f, 5f);
        showBrowser(0);
        refreshOrder();
    }

    /** Shows one browser and hides the others. */
    public void showBrowser(int index) {
        for (int i = 0; i < browsers.size(); i++) browsers.get(i).setShown(i == index);
    }

    public CustomProductionPickerDelegate getDelegate() {
        return delegate;
    }

    public boolean isPickerMode() {
        return pickerMode;
    }

    void addToOrder(BlueprintBrowser browser, String id, String name) {
        counts.merge(id, 1, Integer::sum);
        names.put(id, name);
        owners.put(id, browser);
        refreshOrder();
    }

    void removeFromOrder(BlueprintBrowser browser) {
        for (String id : new ArrayList<>(owners.keySet())) {
            if (owners.get(id) != browser) continue;
            owners.remove(id);
            counts.remove(id);
            names.remove(id);
        }
        refreshOrder();
    }

    void clearOrder() {
        owners.clear();
        counts.clear();
        names.clear();
        refreshOrder();
    }

    /** The order as text: "2x Name, 1x Other", or empty. */
    public String describeOrder() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) parts.add(entry.getValue() + "x " + names.get(entry.getKey()));
        return String.join(", ", parts);
    }

    private void refreshOrder() {
        String order = describeOrder();
        orderLabel.setText(order.isEmpty() ? "nothing ordered" : order);
    }

    @Override
    public String describeText() {
        return "custom production";
    }
}
