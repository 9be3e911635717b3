package org.galmeren.diff;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** The project's snapshots, at PROJECT/galmeren/DATABASE/snapshot.json. */
public final class SnapshotStore {

    /** Resource path META-INF/galmeren/DATABASE/snapshot.json to file, for each snapshot. */
    public static Map<String, Path> packaged(Path project) throws IOException {
        Map<String, Path> snapshots = new TreeMap<>();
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
