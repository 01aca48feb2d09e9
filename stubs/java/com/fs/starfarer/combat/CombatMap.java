/*
 * Stand-in for the game's table of the combat plugins running in one combat (the game cannot be had
 * here). Each entry holds one EveryFrameCombatPlugin in a field of that type; the game's obfuscated
 * accessor of the entry list is the method named String(), which the mod looks up by that name
 * (LunaTitleButtonGuard).
 */
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;

import java.util.ArrayList;
import java.util.List;

public class CombatMap {

    /** One running plugin. */
    public static final class Entry {
        private final EveryFrameCombatPlugin plugin;

        Entry(EveryFrameCombatPlugin plugin) {
            this.plugin = plugin;
        }

        public EveryFrameCombatPlugin getPlugin() {
            return plugin;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /** The plugin entries, in the order the plugins were added. */
    public List<Entry> String() {
        return entries;
    }

    void add(EveryFrameCombatPlugin plugin) {
        entries.add(new Entry(plugin));
    }

    void remove(EveryFrameCombatPlugin plugin) {
        entries.removeIf(entry -> entry.plugin == plugin);
    }

    boolean contains(EveryFrameCombatPlugin plugin) {
        for (Entry entry : entries) if (entry.plugin == plugin) return true;
        return false;
    }

    /** A copy of the running plugins, to walk while plugins add and remove plugins. */
    List<EveryFrameCombatPlugin> plugins() {
        List<EveryFrameCombatPlugin> result = new ArrayList<>();
        for (Entry entry : entries) result.add(entry.plugin);
        return result;
    }
}
