/*
 * Collects the files and cheats for one launch. addFile maps an id to a path and records which
 * owner supplied it, and the getters hand the results out as parallel arrays.
 */
package io.selrilio.starforce;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LaunchConfig {
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();
    private final List<Cheat> cheats = new ArrayList<>();
    final List<String> conflicts = new ArrayList<>();
    final List<String> activeMods = new ArrayList<>();

    void addFile(String id, String absolutePath, String owner) {
        // A different owner replacing an earlier one logs a conflict; the same owner adding the id
        // again does not.
        String previous = owners.put(id, owner);
        if (previous != null && !previous.equals(owner))
            conflicts.add(id + ": " + owner + " overrides " + previous);
        // A repeated id keeps its first position but takes the newest path, so fileKeys and
        // filePaths stay index-aligned.
        files.put(id, absolutePath);
    }

    void addCheat(String name, String code) {
        cheats.add(new Cheat(name, code));
    }

    int fileCount() { return files.size(); }
    int cheatCount() { return cheats.size(); }
    String[] fileKeys() { return files.keySet().toArray(new String[0]); }
    String[] filePaths() { return files.values().toArray(new String[0]); }
    /**
     * cheatNames and cheatCodes are index-aligned, in the order the cheats were added.
     */
    String[] cheatNames() {
        String[] value = new String[cheats.size()];
        for (int i = 0; i < value.length; i++) value[i] = cheats.get(i).name;
        return value;
    }
    String[] cheatCodes() {
        String[] value = new String[cheats.size()];
        for (int i = 0; i < value.length; i++) value[i] = cheats.get(i).code;
        return value;
    }

    static final class Cheat {
        final String name;
        final String code;

        Cheat(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }
}
