/*
 * Stand-in for the game's com.fs.starfarer.api.ui.TagDisplayAPI (the game cannot be had here): the
 * tag filter widget of the production blueprint browser. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

import java.util.Collection;
import java.util.List;

public interface TagDisplayAPI {
    List<String> getAllTags();

    // Called with a set of tag ids (ProductionOrderSourceTags, ProductionOrderFilters).
    void check(Collection<String> ids);

    void uncheck(String... ids);
}
