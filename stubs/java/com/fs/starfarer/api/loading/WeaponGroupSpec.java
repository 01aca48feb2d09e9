/*
 * Stand-in for the game's com.fs.starfarer.api.loading.WeaponGroupSpec (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.loading;

import java.util.ArrayList;
import java.util.List;

public class WeaponGroupSpec {

    private final List<String> slots = new ArrayList<>();
    private boolean autofireOnByDefault;

    public void addSlot(String slotId) {
        slots.add(slotId);
    }

    public void setAutofireOnByDefault(boolean autofireOnByDefault) {
        this.autofireOnByDefault = autofireOnByDefault;
    }

    public List<String> getSlots() {
        return slots;
    }

    public boolean isAutofireOnByDefault() {
        return autofireOnByDefault;
    }
}
