/*
 * Keeps each migration's timing as a deferred recording. Until Micrometer calls bindTo, timings
 * only queue; bindTo then replays the queue into the registry, and migrations after that record at
 * once as well as queueing.
 */
package org.galmeren.quarkus;

import io.micrometer.core.instrument.*;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import jakarta.inject.Singleton;

import org.galmeren.api.MigrationListener;

/** Times each migration in the MeterRegistry; those told before Micrometer binds it are replayed then. */
@Singleton
public class GalmerenMetricsReplay implements MigrationListener, MeterBinder {

    private final List<Consumer<MeterRegistry>> migrations = new ArrayList<>();
    private MeterRegistry registry;

    @Override
    public void migrated(String database, String migration, Instant start, Instant end) {
        // register returns the existing timer for the same name and tags, so counts accumulate per
        // database.
        Consumer<MeterRegistry> timing = registry -> Timer.builder("galmeren.migrations").tag("database", database)
                .register(registry).record(Duration.between(start, end));
        // Queued even after binding, so every bindTo replays every migration so far.
        migrations.add(timing);
        if (registry != null) {
            timing.accept(registry);
        }
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        this.registry = registry;
        migrations.forEach(timing -> timing.accept(registry));
    }
}
