/*
 * Implementations need an accessible no-argument constructor; the runner commits or rolls back
 * after migrate returns or throws.
 */
package org.galmeren.api;

import java.sql.Connection;

/** A migration in Java: V2__Fill_items in package db.migration for folder db/migration. */
public interface JavaMigration {

    void migrate(Connection connection) throws Exception;
}
