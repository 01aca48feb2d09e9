/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatEntityAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import java.util.Map;
import org.lwjgl.util.vector.Vector2f;

public interface CombatEntityAPI {

    Vector2f getLocation();

    Vector2f getVelocity();

    float getFacing();

    void setFacing(float facing);

    float getAngularVelocity();

    void setAngularVelocity(float angularVelocity);

    float getCollisionRadius();

    CollisionClass getCollisionClass();

    void setCollisionClass(CollisionClass collisionClass);

    float getHitpoints();

    void setHitpoints(float hitpoints);

    float getMaxHitpoints();

    int getOwner();

    Map<String, Object> getCustomData();
}
