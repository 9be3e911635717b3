/*
 * Parses galmeren.* keys by splitting them at the first two dots: a three-part key names a
 * database in its middle part, and a two-part key belongs to default.
 */
package org.galmeren.runner;

import java.util.*;

/** The databases of the settings: the default one is set with "galmeren.KEY", a named one with "galmeren.NAME.KEY". */
public final class Databases {

    public static Set<String> names(Map<String, String> settings) {
        Set<String> names = new LinkedHashSet<>();
        for (String key : settings.keySet()) {
            // galmeren.inventory.locations gives the name inventory, while galmeren.locations has
            // two parts and adds nothing.
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3) {
                names.add(parts[1]);
            }
        }
        return names;
    }

    public static Map<String, String> settings(String database, Map<String, String> settings) {
        Map<String, String> own = new LinkedHashMap<>();
        settings.forEach((key, value) -> {
            String[] parts = key.split("\\.", 3);
            if (database.equals(parts.length == 3 ? parts[1] : "default")) {
                // Strips the database from the key, e.g. galmeren.inventory.locations becomes
                // galmeren.locations, so callers look up the same key for every database.
                own.put("galmeren." + parts[parts.length - 1], value);
            }
        });
        return own;
    }
}
