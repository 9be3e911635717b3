/*
 * Called only after a migration has committed, in the order they were applied.
 */
package org.galmeren.api;

import java.time.Instant;

/** Told of each applied migration, with the time it started and ended. */
public interface MigrationListener {

    void migrated(String database, String migration, Instant start, Instant end);
}
