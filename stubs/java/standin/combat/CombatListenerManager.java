/*
 * Stand-in for the game's combat listener manager (CombatListenerManagerAPI; the game cannot be had
 * here): the engine-wide listeners; the engine's damage rules tell each damage listener among them of
 * every hit and let each damage-taken modifier among them change it.
 */
package standin.combat;

import com.fs.starfarer.api.combat.CombatListenerManagerAPI;

import java.util.ArrayList;
import java.util.List;

public class CombatListenerManager implements CombatListenerManagerAPI {

    private final List<Object> listeners = new ArrayList<>();

    @Override
    public void addListener(Object listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean hasListener(Object listener) {
        return listeners.contains(listener);
    }

    /** The listeners of a type, in the order they were added. */
    public <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object listener : listeners) if (type.isInstance(listener)) result.add(type.cast(listener));
        return result;
    }
}
