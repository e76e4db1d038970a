package io.presage.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * The actions that an ad page can run, by name.
 */
public class ActionRegistry {

    private static final ActionRegistry instance = new ActionRegistry();

    /**
     * Only the constructor writes to this map; every later call only reads it.
     */
    private final Map<String, ActionEntry> entries = new HashMap<String, ActionEntry>();

    private ActionRegistry() {
        // This name is what a page passes to the bridge's execute. A name with no entry makes the
        // bridge throw IllegalArgumentException.
        entries.put("launch_intent", new ActionEntry(LaunchIntentAction.class));
    }

    public static ActionRegistry getInstance() {
        return instance;
    }

    /**
     * Null when no action is registered under the name.
     */
    public ActionEntry findEntry(String name) {
        return entries.get(name);
    }

    public static class ActionEntry {

        private final Class<? extends NewAction> actionClass;

        ActionEntry(Class<? extends NewAction> actionClass) {
            this.actionClass = actionClass;
        }

        public Class<? extends NewAction> getActionClass() {
            return actionClass;
        }
    }
}
