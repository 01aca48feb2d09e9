/*
 * Stand-in for the game's com.fs.starfarer.api.loading.ProjectileBehaviorSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public interface ProjectileBehaviorSpecAPI {

    JSONObject getParams();

    String getBehavorString();
}
