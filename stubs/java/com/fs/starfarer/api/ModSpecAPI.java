/*
 * Stand-in for the game's com.fs.starfarer.api.ModSpecAPI (the game cannot be had here): one mod as
 * read from its mod_info.json (id, name, version).
 */
package com.fs.starfarer.api;

public interface ModSpecAPI {
    String getId();

    String getName();

    String getVersion();
}
