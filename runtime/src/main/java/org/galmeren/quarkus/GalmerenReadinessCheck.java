/*
 * Asks each runner in GalmerenRecorder.MIGRATED for its pending list, which opens a connection to
 * each database on every call.
 */
package org.galmeren.quarkus;

import org.eclipse.microprofile.health.*;

/** UP when no migrated database has a pending migration; each database's number of them as data. */
@Readiness
public class GalmerenReadinessCheck implements HealthCheck {

    @Override
    public HealthCheckResponse call() {
        HealthCheckResponseBuilder response = HealthCheckResponse.named("galmeren").up();
        GalmerenRecorder.MIGRATED.forEach((database, runner) -> {
            int pending = runner.pending().size();
            response.withData(database, pending);
            // One database with pending migrations turns the whole check DOWN; with no migrated
            // databases it stays UP and carries no data.
            if (pending > 0) {
                response.down();
            }
        });
        return response.build();
    }
}
