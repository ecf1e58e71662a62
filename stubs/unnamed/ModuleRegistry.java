/*
 * Stand-in part of the playback engine behind RadioPlayer: the engine modules loaded, and their
 * names as one line for the log.
 */
package unnamed;

import java.util.HashSet;

public final class ModuleRegistry {
    public static final HashSet<String> MODULES = new HashSet<>();
    public static String moduleNames = "";

    private ModuleRegistry() {
    }

    static synchronized void register(String name) {
        if (MODULES.add(name)) moduleNames = moduleNames.isEmpty() ? name : moduleNames + ", " + name;
    }
}
