package org.galmeren.quarkus;

import io.quarkus.agroal.runtime.AgroalDataSourceUtil;
import io.quarkus.arc.Arc;
import io.quarkus.runtime.annotations.Recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.galmeren.api.MigrationListener;
import org.galmeren.runner.Databases;
import org.galmeren.runner.MigrationIndex;
import org.galmeren.runner.MigrationRunner;

/** Migrates every database that has an active data source, at runtime init. */
@Recorder
public class GalmerenRecorder {

    public void migrate() {
        // the settings and folders are read as GalmerenProcessor reads them at build time
        Config config = ConfigProvider.getConfig();
        Map<String, String> settings = new LinkedHashMap<>();
        for (String name : config.getPropertyNames()) {
            if (name.startsWith("galmeren.")) {
                config.getOptionalValue(name, String.class).ifPresent(value -> settings.put(name, value));
            }
        }
        MigrationIndex index = MigrationIndex.read();
        List<MigrationListener> listeners = Arc.container().select(MigrationListener.class).stream().toList();
        List<String> databases = new ArrayList<>(List.of("default"));
        databases.addAll(Databases.names(settings));
        for (String database : databases) {
            List<String> folders = Arrays.stream(Databases.settings(database, settings)
                    .getOrDefault("galmeren.locations", "db/migration").split(","))
                    .map(location -> location.trim().replace("classpath:", "").replaceAll("^/+|/+$", "")).toList();
            AgroalDataSourceUtil.dataSourceIfActive(database.equals("default") ? "<default>" : database)
                    .ifPresent(dataSource -> new MigrationRunner(database, dataSource, folders, index, listeners).migrate());
        }
    }
}
