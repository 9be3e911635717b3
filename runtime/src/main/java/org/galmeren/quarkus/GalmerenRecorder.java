/*
 * Collects every galmeren.* config value, splits them per database and builds one MigrationRunner
 * for each database whose data source exists and is active. All runners share the build-time index
 * and every MigrationListener bean. They are stored in MIGRATED, which the readiness check reads
 * later, and each migrates in turn only once all are built.
 */
package org.galmeren.quarkus;

import io.quarkus.agroal.runtime.AgroalDataSourceUtil;
import io.quarkus.arc.Arc;
import io.quarkus.runtime.annotations.Recorder;

import java.util.*;

import org.eclipse.microprofile.config.*;
import org.galmeren.api.MigrationListener;
import org.galmeren.runner.*;

/** Migrates every database that has an active data source, at runtime init. */
@Recorder
public class GalmerenRecorder {

    /**
     * Insertion order sets migration order: default first, then the named databases in the order
     * their keys appear.
     */
    static final Map<String, MigrationRunner> MIGRATED = new LinkedHashMap<>();

    public void migrate() {
        // Cleared so that a repeated call keeps no runners from an earlier one.
        MIGRATED.clear();
        // settings and folders as GalmerenProcessor reads them
        Config config = ConfigProvider.getConfig();
        Map<String, String> settings = new LinkedHashMap<>();
        for (String name : config.getPropertyNames()) {
            if (name.startsWith("galmeren.")) {
                config.getOptionalValue(name, String.class).ifPresent(value -> settings.put(name, value));
            }
        }
        MigrationIndex index = MigrationIndex.read();
        List<MigrationListener> listeners = Arc.container().select(MigrationListener.class).stream().toList();
        // default is always tried, even when no galmeren.* keys exist.
        List<String> databases = new ArrayList<>(List.of("default"));
        databases.addAll(Databases.names(settings));
        for (String database : databases) {
            // Example: classpath:/db/migration/ becomes db/migration; without a locations key the
            // folder is db/migration.
            List<String> folders = Arrays.stream(Databases.settings(database, settings)
                    .getOrDefault("galmeren.locations", "db/migration").split(","))
                    .map(location -> location.trim().replace("classpath:", "").replaceAll("^/+|/+$", "")).toList();
            // The default data source goes by the name <default>.
            String name = database.equals("default") ? "<default>" : database;
            // dataSourceIfActive fails for a missing data source
            if (AgroalDataSourceUtil.dataSourceInstance(name).isResolvable()) {
                AgroalDataSourceUtil.dataSourceIfActive(name).ifPresent(dataSource ->
                        MIGRATED.put(database, new MigrationRunner(database, dataSource, folders, index, listeners)));
            }
        }
        // Runs after the loop, so MIGRATED lists every database even when a migration throws here.
        MIGRATED.values().forEach(MigrationRunner::migrate);
    }
}
