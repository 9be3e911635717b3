/*
 * Records one span per migration with a tracer named galmeren. The span is built after the
 * migration ends, so its start and end timestamps are set from the listener arguments.
 */
package org.galmeren.quarkus;

import io.opentelemetry.api.OpenTelemetry;

import java.time.Instant;

import jakarta.inject.*;

import org.galmeren.api.MigrationListener;

/** Records each applied migration as a span named after it, with its database as db.name. */
@Singleton
public class GalmerenTracing implements MigrationListener {

    @Inject
    OpenTelemetry openTelemetry;

    @Override
    public void migrated(String database, String migration, Instant start, Instant end) {
        openTelemetry.getTracer("galmeren").spanBuilder(migration).setStartTimestamp(start)
                .setAttribute("db.name", database).startSpan().end(end);
    }
}
