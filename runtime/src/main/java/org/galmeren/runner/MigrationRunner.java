/*
 * Builds, per database, a version-ordered map from migration name to script path or Java class
 * name, keeping only entries whose folder or package is one of the database's folders. pending
 * creates the history table through the matching Dialect and subtracts the recorded names from
 * that map. migrate applies each pending migration in its own transaction, records it, commits,
 * then tells the listeners. The first failure rolls back that migration and stops the run with an
 * exception naming it and its database.
 */
package org.galmeren.runner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.Instant;
import java.util.*;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.galmeren.api.*;
import org.galmeren.dialect.Dialect;

/** Applies one database's pending migrations in version order and records them in galmeren_history. */
public class MigrationRunner {

    private final String database;
    private final DataSource dataSource;
    private final List<MigrationListener> listeners;
    /** Script or Java migration class by name, in version order. */
    private final Map<String, String> migrations = new TreeMap<>(Comparator.<String>comparingInt(
            name -> Integer.parseInt(name.substring(1, name.indexOf("__")))).thenComparing(name -> name));

    /**
     * Example: db/migration/V1__Create_items.sql gives the key V1__Create_items and
     * db.migration.V2__Fill_items gives V2__Fill_items; a script and a class with the same name
     * collapse into one entry, and the Java one wins because it is put later.
     */
    public MigrationRunner(String database, DataSource dataSource, List<String> folders, MigrationIndex index,
                           List<MigrationListener> listeners) {
        this.database = database;
        this.dataSource = dataSource;
        this.listeners = listeners;
        // scripts directly in a folder, Java migrations in its package
        for (String migration : Stream.concat(index.scripts().stream(), index.javaMigrations().stream()).toList()) {
            // Scripts lose .sql and class names turn dots into slashes, so both end up as
            // folder/name.
            String path = migration.endsWith(".sql") ? migration.substring(0, migration.length() - 4) : migration.replace('.', '/');
            int slash = path.lastIndexOf('/');
            // slash > 0 drops entries with no folder part; db/migration/old/V3__Nested.sql has the
            // folder db/migration/old and is skipped unless that folder is configured.
            if (slash > 0 && folders.contains(path.substring(0, slash))) {
                // Keys sort by the integer between the first character and the first __, so V2
                // precedes V10; a name without digits there throws when it is put.
                migrations.put(path.substring(slash + 1), migration);
            }
        }
    }

    /**
     * Creating the history table here means the first call on a fresh database sets it up;
     * recorded names that match no known migration are ignored.
     */
    public List<String> pending() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            String product = connection.getMetaData().getDatabaseProductName();
            // The first ServiceLoader provider whose supports accepts the product name wins; if
            // none does, IllegalStateException is thrown.
            statement.execute(ServiceLoader.load(Dialect.class).stream().map(ServiceLoader.Provider::get)
                    .filter(dialect -> dialect.supports(product)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No dialect supports " + product)).createHistoryTable());
            // A copy of the sorted keys, so the remaining pending names keep version order.
            List<String> pending = new ArrayList<>(migrations.keySet());
            ResultSet applied = statement.executeQuery("SELECT name FROM galmeren_history");
            while (applied.next()) {
                pending.remove(applied.getString(1));
            }
            return pending;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each pending migration runs in a transaction of its own. */
    public void migrate() {
        for (String name : pending()) {
            // start is taken before getting the connection, so the reported time includes
            // acquiring it.
            Instant start = Instant.now();
            try (Connection connection = dataSource.getConnection()) {
                // With auto-commit off, the migration and its history row share one transaction,
                // so a failure leaves neither behind.
                connection.setAutoCommit(false);
                try {
                    apply(migrations.get(name), connection);
                    PreparedStatement insert = connection.prepareStatement("INSERT INTO galmeren_history (name) VALUES (?)");
                    insert.setString(1, name);
                    insert.executeUpdate();
                    connection.commit();
                } catch (Exception e) {
                    // Undoes the partial migration before the exception is wrapped below, and the
                    // loop stops there, leaving later migrations pending.
                    connection.rollback();
                    throw e;
                }
            } catch (Exception e) {
                // GalmerenFailureTest matches this message, e.g. Migration V1__Broken of database
                // default failed.
                throw new IllegalStateException("Migration " + name + " of database " + database + " failed", e);
            }
            Instant end = Instant.now();
            // Runs after the commit and after the connection is closed, so listeners hear only of
            // committed migrations.
            listeners.forEach(listener -> listener.migrated(database, name, start, end));
        }
    }

    /**
     * A Java migration is instantiated through its no-argument constructor and gets the
     * transaction's connection; a script is read from the class path as UTF-8.
     */
    private static void apply(String migration, Connection connection) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (!migration.endsWith(".sql")) {
            ((JavaMigration) loader.loadClass(migration).getDeclaredConstructor().newInstance()).migrate(connection);
            return;
        }
        try (InputStream script = loader.getResourceAsStream(migration); Statement statement = connection.createStatement()) {
            // Splits at every semicolon: CREATE TABLE items (id INT); INSERT INTO items VALUES
            // (1); gives three pieces, and the empty last one is skipped below.
            for (String sql : new String(script.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
