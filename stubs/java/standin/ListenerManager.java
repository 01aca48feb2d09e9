/*
 * Stand-in for the game's listener manager (the game cannot be had here): the listeners added to
 * the sector, transient or not, looked up by type.
 */
package standin;

import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager implements ListenerManagerAPI {
    private final List<Object> listeners = new ArrayList<>();

    @Override
    public void addListener(Object listener, boolean isTransient) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public <T> List<T> getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object listener : listeners) if (type.isInstance(listener)) found.add(type.cast(listener));
        return found;
    }
}
