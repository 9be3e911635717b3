/*
 * format writes folders first, then scripts, then Java class names. read parses
 * META-INF/galmeren/migrations.idx through the context class loader back into the same three
 * lists.
 */
package org.galmeren.runner;

import java.nio.charset.StandardCharsets;
import java.util.*;

/** The folders, scripts and Java migrations found at build time, one "kind value" line an entry. */
public record MigrationIndex(List<String> folders, List<String> scripts, List<String> javaMigrations) {

    public String format() {
        StringBuilder text = new StringBuilder();
        folders.forEach(folder -> text.append("folder ").append(folder).append('\n'));
        scripts.forEach(script -> text.append("script ").append(script).append('\n'));
        javaMigrations.forEach(type -> text.append("java ").append(type).append('\n'));
        return text.toString();
    }

    public static MigrationIndex read() {
        // Mutable lists, so lines can be appended while reading.
        MigrationIndex index = new MigrationIndex(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        try (Scanner lines = new Scanner(Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("META-INF/galmeren/migrations.idx"), StandardCharsets.UTF_8).useDelimiter("\n")) {
            // The prefix decides the list, and any line starting with neither folder nor script
            // counts as Java; the value is everything after the first space, e.g. java
            // db.migration.V2__Fill_items gives db.migration.V2__Fill_items.
            lines.forEachRemaining(line -> (line.startsWith("folder ") ? index.folders
                    : line.startsWith("script ") ? index.scripts : index.javaMigrations)
                    .add(line.substring(line.indexOf(' ') + 1)));
        }
        return index;
    }
}
