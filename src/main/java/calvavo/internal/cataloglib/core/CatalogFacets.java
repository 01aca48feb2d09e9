/*
 * Holds the current choice for each option group of a catalog filter, one option per group, where
 * picking the same option again clears it. The selector group's choice names the current scope, or
 * defaultScope when that group is unset, and scoped groups only count in that scope. Dependencies
 * make a group usable only while other groups hold given options. After every change to the
 * choices, normalizeDependencies drops choices whose requirements no longer hold.
 */
package calvavo.internal.cataloglib.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Tracks mutually exclusive options and limits each one to its catalog scopes. */
public final class CatalogFacets {
    private final Map<String, Set<String>> options = new LinkedHashMap<>();
    private final Map<String, String> scopes;
    private final Map<String, String> choices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> requirements = new LinkedHashMap<>();
    private final String selector, defaultScope; private final Set<String> rangeScopes; private final boolean rangeEnabled;

    public CatalogFacets(Map<String, Set<String>> options, Map<String, String> scopes, String selector,
                         String defaultScope, boolean rangeEnabled, Set<String> rangeScopes,
                         Map<String, Map<String, String>> dependencies) {
        for (Map.Entry<String, Set<String>> entry : options.entrySet()) {
            this.options.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        this.scopes = Collections.unmodifiableMap(new LinkedHashMap<>(scopes));
        this.selector = selector;
        this.defaultScope = defaultScope;
        this.rangeEnabled = rangeEnabled;
        this.rangeScopes = Collections.unmodifiableSet(new LinkedHashSet<>(rangeScopes));
        for (Map.Entry<String, Map<String, String>> entry : dependencies.entrySet()) {
            if (!this.options.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("Unknown dependent facet " + entry.getKey());
            }
            Map<String, String> required = new LinkedHashMap<>(entry.getValue());
            for (Map.Entry<String, String> condition : required.entrySet()) {
                Set<String> allowed = this.options.get(condition.getKey());
                // Rejects a group that depends on itself, on an unknown group, or on an option
                // that group does not offer; for example {size: {kind: large}} fails unless kind
                // lists large.
                if (condition.getKey().equals(entry.getKey()) || allowed == null || !allowed.contains(condition.getValue())) {
                    throw new IllegalArgumentException("Invalid dependency " + entry.getKey() + ":"
                            + condition.getKey() + "=" + condition.getValue());
                }
            }
            this.requirements.put(entry.getKey(), Collections.unmodifiableMap(required));
        }
    }
    private String scope() { return choices.containsKey(selector) ? choices.get(selector) : defaultScope; }
    /**
     * Groups without a scope entry are always active; a scoped group is active only when its scope
     * equals the selector's choice or defaultScope.
     */
    public boolean groupActive(String group) { return !scopes.containsKey(group) || scopes.get(group).equals(scope()); }
    /**
     * With no scopes configured the range applies everywhere; otherwise the current scope must be
     * one of rangeScopes.
     */
    public boolean rangeActive() { return rangeEnabled && (scopes.isEmpty() || rangeScopes.contains(scope())); }
    public boolean selected(String group, String option) { return !choices.containsKey(group) || option.equals(choices.get(group)); }
    public boolean groupEnabled(String group) {
        Map<String, String> required = requirements.get(group); if (required == null) return true;
        for (Map.Entry<String, String> condition : required.entrySet()) {
            // A required group with no choice yields null from choices.get, which never equals the
            // required value, so the dependent group stays disabled.
            if (!condition.getValue().equals(choices.get(condition.getKey()))) return false;
        }
        return true;
    }
    private void normalizeDependencies() {
        if (requirements.isEmpty()) return;
        // Removing one choice can disable another group that required it, so disabled choices are
        // dropped in repeated passes. With A requiring B=x, C requiring A=y and choices {B:z, A:y,
        // C:w}, pass one drops A and pass two drops C. Every pass that does not return removes at
        // least one choice, so choices.size() passes are enough.
        for (int pass = choices.size(); pass > 0; pass--) {
            Set<String> disabled = new LinkedHashSet<>();
            for (String group : requirements.keySet()) if (choices.containsKey(group) && !groupEnabled(group)) disabled.add(group);
            if (disabled.isEmpty()) return;
            for (String group : disabled) choices.remove(group);
        }
    }
    public boolean choose(String group, String option) {
        // A disabled group is refused with false before the option is validated, so an invalid
        // option for such a group does not throw.
        if (!groupEnabled(group)) return false;
        if (!options.containsKey(group) || !options.get(group).contains(option)) throw new IllegalArgumentException("invalid catalog choice");
        if (option.equals(choices.get(group))) choices.remove(group); else choices.put(group, option);
        normalizeDependencies();
        return true;
    }
    public void clear() { choices.clear(); }
    public Map<String, String> snapshotChoices() { return Collections.unmodifiableMap(new LinkedHashMap<>(choices)); }
    public void restoreChoices(Map<String, String> restored) {
        Map<String, String> replacement = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : restored.entrySet()) {
            // Entries are checked into a separate map first, so one blank key or value rejects the
            // whole restore and leaves the current choices untouched.
            if (entry.getKey() == null || entry.getKey().trim().isEmpty()
                    || entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                throw new IllegalArgumentException("invalid restored catalog choice");
            }
            replacement.put(entry.getKey(), entry.getValue());
        }
        choices.clear();
        choices.putAll(replacement);
        normalizeDependencies();
    }
    public boolean accepts(String entryScope, Map<String, Set<String>> values) {
        for (Map.Entry<String, String> entry : choices.entrySet()) {
            // Choices of groups scoped to another scope are ignored, and unscoped choices always
            // apply. An entry that lacks values for a chosen group is rejected.
            String scope = scopes.get(entry.getKey());
            if (scope != null && !scope.equals(entryScope)) continue;
            Set<String> allowed = values.get(entry.getKey());
            if (allowed == null || !allowed.contains(entry.getValue())) return false;
        }
        return true;
    }
}
