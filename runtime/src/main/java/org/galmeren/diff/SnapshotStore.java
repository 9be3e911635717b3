/*
 * Lists the immediate subfolders of PROJECT/galmeren that hold a regular snapshot.json and maps
 * each to its class path location, e.g. galmeren/default/snapshot.json to
 * META-INF/galmeren/default/snapshot.json.
 */
package org.galmeren.diff;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** The project's snapshots, PROJECT/galmeren/DATABASE/snapshot.json, by resource path. */
public final class SnapshotStore {

    public static Map<String, Path> packaged(Path project) throws IOException {
        // A TreeMap, so entries come out sorted by resource path.
        Map<String, Path> snapshots = new TreeMap<>();
        // Without a galmeren folder the map stays empty.
        if (Files.isDirectory(project.resolve("galmeren"))) {
            try (Stream<Path> files = Files.list(project.resolve("galmeren"))) {
                files.filter(database -> Files.isRegularFile(database.resolve("snapshot.json"))).forEach(database ->
                        snapshots.put("META-INF/galmeren/" + database.getFileName() + "/snapshot.json",
                                database.resolve("snapshot.json")));
            }
        }
        return snapshots;
    }
}
